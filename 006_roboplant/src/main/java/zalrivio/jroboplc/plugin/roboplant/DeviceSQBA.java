/*
 * Drives the boolean Output from two counts against the thresholds ValOn and ValOff. The output is
 * on while CntOn is at least ValOn and CntOff is below ValOff, or while a latched trigger holds.
 * If either threshold is 0, the output is off.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.util.Map;

import zalrivio.jroboplc.core.api.Tag;

// SQBA
public class DeviceSQBA extends Device {
	
	Input inpCntOn;
	Input inpCntOff;
	
	Tag tagOutput;
	Tag tagValOn;
	Tag tagValOff;
	
	boolean output;
	boolean trigger;
	
	@Override
	public void prepareTags(RefBool res) {
		inpCntOn = getInput("CntOn", res);
		inpCntOff = getInput("CntOff", res);
		
		tagOutput = getOutputTag("Output", res);
		tagValOn = getOutputTag("ValOn", res);
		tagValOff = getOutputTag("ValOff", res);
		
		if (res.value) resetState();
	}
	
	protected void resetState() {
		tagOutput.setInt(0);
		output = false;
		trigger = false;
	}
	
	@Override
	public boolean execute() {
		
		int cnton = inpCntOn.getInt();
		int cntoff = inpCntOff.getInt();
		
		// Latches when the output was on, CntOn has dropped to 0 and CntOff is nonzero.
		if (!trigger && cnton == 0 && cntoff != 0 && output) trigger = true;
		// Released only when CntOff is 0 and ValOff is not above it.
		if (trigger && tagValOff.getInt() <= cntoff && cntoff == 0) trigger = false;
		
		// e.g. ValOn 5, ValOff 3: counts 6 and 2 turn the output on, and CntOff reaching 3 turns
		// it off unless trigger is set.
		if (tagValOn.getInt() != 0 && tagValOff.getInt() != 0) output = tagValOn.getInt() <= cnton && tagValOff.getInt() > cntoff || trigger;
		else output = false;
		tagOutput.setBool(output);
		
		return true;
	}
	
	@Override
    public void saveState(Map<String, Integer> state) {
    	super.saveState(state);
    	saveVar(state, "trigger", trigger);
    	saveVar(state, "output", output);
    }
    
    @Override
    public void loadState(Map<String, Integer> state) {
    	super.loadState(state);
    	trigger = loadVar(state, "trigger", trigger);
    	output = loadVar(state, "output", output);
    }
}
