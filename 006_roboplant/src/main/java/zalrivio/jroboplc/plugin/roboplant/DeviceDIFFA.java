/*
 * Regulates OutVal once per execute. The process and set values come from the connected inputs and
 * are mirrored into the InpVal and InpSet tags; when an input is unconnected, the value already in
 * that tag is used instead. While enabled with a non-zero process value, the output holds the set
 * value for DlyStart cycles. After that it moves by the gain-scaled error every CycleTime cycles.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.util.Map;

import zalrivio.jroboplc.core.api.Tag;

/**
 * Regulator (InpVal, SetVal -> OutVal)
 */
public class DeviceDIFFA extends Device {

	Input inpInpVal;
	Input inpSetVal;
	
	Tag tagOutVal;
	Tag tagInpVal;
	Tag tagSetVal;

	Tag tagCycleTime;
	Tag tagDlyStart;
	Tag tagGain;
	Tag tagMaxOutVal;
	Tag tagEnable;	
	
	int cnt;
	int startCnt;
	int outval;
	int inpval;
	int setval;

	
	@Override
	public void prepareTags(RefBool res) {
		inpInpVal = getInput("InpVal", res);
		inpSetVal = getInput("SetVal", res);
		
		tagOutVal = getOutputTag("OutVal", res);
		tagInpVal = getOutputTag("InpVal", res);
		tagSetVal = getOutputTag("InpSet", res);
		
		tagCycleTime = getOutputTag("CycleTime", res);
		tagDlyStart = getOutputTag("DlyStart", res);
		tagGain = getOutputTag("Gain", res);
		tagMaxOutVal = getOutputTag("maxOutVal", res);
		tagEnable = getOutputTag("Enable", res);
		
		if( res.value )
			resetState();
	}

	protected void resetState() {
		tagOutVal.setInt(0);
		cnt = 0;
		startCnt = 0;
		outval = 0;
		inpval = 0;
		setval = 0;
	}

	@Override
	public boolean execute() {
		if( inpInpVal.refaddr != Input.NOT_CONNECTED ) {
			inpval = inpInpVal.getInt();
			tagInpVal.setInt(inpval);
		} else {
			inpval = tagInpVal.getInt();
		}
		if( inpSetVal.refaddr != Input.NOT_CONNECTED ) {
			setval = inpSetVal.getInt();
			tagSetVal.setInt(setval);
		} else {
			setval = tagSetVal.getInt();
		}
		// A process value of 0 or a cleared Enable makes the output follow the set value and
		// restarts the start delay; cnt is not cleared on this path.
		if( inpval != 0 && tagEnable.getBool() ) {
			if( startCnt < tagDlyStart.getInt() ) {	// delay on start
				startCnt++;
				outval = setval;
				cnt = 0;
			} else if( ++cnt >= tagCycleTime.getInt() ) {
				cnt = 0;
				// Example: outval 100, setval 50, inpval 40 and Gain 20 give 100 + 10 * 20 / 100 =
				// 102. The result is clamped to 0..65535 and, when maxOutVal is positive, to
				// maxOutVal.
				float r = outval + ( (float)setval - inpval ) * tagGain.getInt() / 100f;
				if( r < 0 )
					r = 0;
				if( r > 65535 )
					r = 65535;
				if( tagMaxOutVal.getInt() > 0 && r > tagMaxOutVal.getInt() )
					r = tagMaxOutVal.getInt();
				outval = Math.round(r);
			}
		} else {	// if input = 0 or device disabled
			outval = setval;
			startCnt = 0;
		}
		tagOutVal.setInt(outval);
		return true;
	}

	@Override
	public void saveState(Map<String, Integer> state) {
		super.saveState(state);
		saveVar(state, "cnt", cnt);
		saveVar(state, "startCnt", startCnt);
		saveVar(state, "outval", outval);
		saveVar(state, "inpval", inpval);
		saveVar(state, "setval", setval);
	}

	@Override
	public void loadState(Map<String, Integer> state) {
		super.loadState(state);
		cnt = loadVar(state, "cnt", cnt);
		startCnt = loadVar(state, "startCnt", startCnt);
		outval = loadVar(state, "outval", outval);
		inpval = loadVar(state, "inpval", inpval);
		setval = loadVar(state, "setval", setval);
	}
}
