/*
 * Runs a staged start-up of a group of linked devices. On Start it switches them on a few at a
 * time, then watches their feedback and raises delayed Alarm, StopFlow and StopRout flags.
 * prepareTags binds the fixed tags and builds the numbered Address/Mode pairs, and it must run
 * before execute, saveState or loadState, because those index zdv by zctaAddressCount. Each
 * execute call first relinks slots whose address changed. It then moves sost through 0 (idle), 2
 * (stepping), 3 (all started), 1 (all confirmed) and 4 (some unconfirmed), and finally publishes
 * sost and the flags to output tags.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import zalrivio.jroboplc.core.api.Tag;

public class DeviceZCTA extends Device {
	
	Input inpStart;
	Input inpStop;
	
	Tag tagSost;
	Tag tagAlarm;
	Tag tagStopFlow;
	Tag tagStopRout;
	Tag tagStepSize;
	Tag tagStepTime;
	Tag tagDlyAlarm;
	Tag tagDlyStopFlow;
	Tag tagDlyStopRout;
	Tag tagCode;
	Tag tagEnable;
	
	/**
	 * One slot linked to another device's Output and Control tags; the getters return 0 and the
	 * setter does nothing while a link is null. state keeps the last value passed to
	 * setZdvControl, and address keeps the last address resolved, so the initial -1 forces a
	 * lookup on the first pass.
	 */
	public static class ZdvItem {
		int state = 0;
		int address = -1;
		Tag output = null;
		Tag control = null;
		
		public int getOutput() {
			return output==null ? 0 : output.getInt();
		}
		
		public int getControl() {
			return control==null ? 0 : control.getInt();
		}
		
		public void setControl(int value) {
			if (control != null) {
				control.setInt(value);
			}
		}
	}
	
	List<Tag> tagAddress = new ArrayList<Tag>();
	List<Tag> tagMode = new ArrayList<Tag>();
	ZdvItem zdv[];
	
	int cntAlarm, cntStopFlow, cntStopRout;
	int stepCnt;
	int current;
	int sost;
	boolean alarm, stopFlow, stopRout;
	
	
	int zctaAddressCount;
	
	
	@Override
	public void prepareTags(RefBool res) {
		inpStart = getInput("Start", res);
		inpStop = getInput("Stop", res);
		tagSost = getOutputTag("Sost", res);
		tagAlarm = getOutputTag("Alarm", res);
		tagStopFlow = getOutputTag("StopFlow", res);
		tagStopRout = getOutputTag("StopRout", res);
		tagStepSize = getOutputTag("StepSize", res);
		tagStepTime = getOutputTag("StepTime", res);
		tagDlyAlarm = getOutputTag("DlyAlarm", res);
		tagDlyStopFlow = getOutputTag("DlyStopFlow", res);
		tagDlyStopRout = getOutputTag("DlyStopRout", res);
		tagCode = getOutputTag("Code", res);
		tagEnable = getOutputTag("Enable", res);
		
		prepareOutputArrays();
		if (res.value) {
			resetState();
		}
	}

	private void prepareOutputArrays() {
		tagAddress.clear();
		tagMode.clear();
		// Strips all digits from each output name, so "Address3" and "Mode3" land in their lists
		// in declaration order; names that reduce to anything else are ignored.
		Pattern p = Pattern.compile("\\d*");
		for (Output out : outputs) {
			String s = p.matcher(out.name).replaceAll("");
			switch (s) {
			case "Address":
				tagAddress.add(out.tag);
				break;
			case "Mode":
				tagMode.add(out.tag);
				break;
			}
		}
		// Unpaired extras are dropped: 5 Address and 4 Mode outputs give 4 slots.
		zctaAddressCount = Math.min(tagAddress.size(), tagMode.size());
		initZdvItems();
	}

	protected void initZdvItems() {
		zdv = new ZdvItem[zctaAddressCount];
		for (int i = 0; i < zctaAddressCount; i++) {
			zdv[i] = new ZdvItem();
		}
	}

	protected void resetState() {
		tagSost.setInt(0);
		tagAlarm.setInt(0);
		tagStopFlow.setInt(0);
		tagStopRout.setInt(0);
		cntAlarm = 0;
		cntStopFlow = 0;
		cntStopRout = 0;
		stepCnt = 0;
		current = 0;
		sost = 0;
		alarm = false;
		stopFlow = false;
		stopRout = false;
	}

	protected void linkZdvItems() {
		for (int i = 0; i < zctaAddressCount; i ++) {
			int addr = tagAddress.get(i).getInt();
			// Only a changed address triggers a lookup, so a device is resolved once rather than
			// every cycle.
			if (zdv[i].address != addr) {
				zdv[i].address = addr;
				zdv[i].output = null;
				zdv[i].control = null;
				// 0xffff ends the list, and slots after it are not examined in this pass.
				if (addr == 0xffff) {
					break;
				}
				// If no device answers the address, both links stay null and the slot reads as 0.
				Device d = module.getDevice(addr);
				if (d != null) {
					Output output;
					if ((output=d.getOutput("Output")) != null) {
						zdv[i].output = output.tag;
					}
					if ((output=d.getOutput("Control")) != null) {
						zdv[i].control = output.tag;
					}
				}
			}
		}		
	}
	
	
	@Override
	public boolean execute() {
		linkZdvItems();
		
		boolean _ok = false;
		boolean _alarm = false;
		boolean _stopflow = false;
		boolean _stoprout = false;
		boolean enable = tagEnable.getBool();
		
		// Stop wins this cycle: every slot already started (indices below current) gets control 0
		// before the idle branch runs.
		if ((sost > 0) && (inpStop.getInt() > 0)) {
			sost = 0;
			for (int i = 0; i < current; i ++) {
				setZdvControl(i, 0);
			}
		}
		
		// While idle, StopFlow and StopRout follow Enable, and these values stay held through
		// states 2 and 3 until sost reaches 1 or 4.
		if (sost == 0) {
			alarm = false;
			if (enable) {
				stopFlow = true;
				stopRout = true;
			} else {
				stopFlow = false;
				stopRout = false;
			}
			
			if (inpStart.getInt() > 0) {
				// Start is ignored unless Enable is on and Code is positive.
				if (enable && tagCode.getInt() > 0) {
					cntAlarm = 0;
					cntStopFlow = 0;
					cntStopRout = 0;
					stepCnt = 0;
					current = 0;
					sost = 2;
				}
			}
		}
		
		if (sost > 0) {
			_alarm = false;
			_stopflow = false;
			_stoprout = false;
			_ok = true;
			// Re-asserts the Mode command on each started slot whose control reads back
			// differently. For a slot without feedback it ORs Mode bits 0x100, 0x200 and 0x400
			// into the alarm, flow-stop and route-stop requests; _ok stays true only if every
			// started slot confirms.
			for (int i = 0; i < current; i ++) {
				if (getZdvControl(i) != (tagMode.get(i).getInt()&0xf)) {
					setZdvControl(i, tagMode.get(i).getInt()&0xf);
				}
				if (!getZdvOutput(i)) {
					if ((tagMode.get(i).getInt()&0x100) > 0) {
						_alarm = true;
					}
					if ((tagMode.get(i).getInt()&0x200) > 0) {
						_stopflow = true;
					}
					if ((tagMode.get(i).getInt()&0x400) > 0) {
						_stoprout = true;
					}
					_ok = false;
				}
			}
		}
		
		if ((sost == 1) || (sost == 4)) {
			// getZdvDly returns its counter through the field getZdvDly_cnt, so each call must be
			// followed at once by copying it back before the next call overwrites it.
			alarm = getZdvDly(_alarm, tagDlyAlarm.getInt(), cntAlarm);
			cntAlarm = getZdvDly_cnt;
			stopFlow = getZdvDly(_stopflow, tagDlyStopFlow.getInt(), cntStopFlow);
			cntStopFlow = getZdvDly_cnt;
			stopRout = getZdvDly(_stoprout, tagDlyStopRout.getInt(), cntStopRout);
			cntStopRout = getZdvDly_cnt;
			if (_ok) sost = 1;
			else sost = 4;
		}
		
		if (sost == 2) {
			// Starts StepSize slots every StepTime+1 cycles. With StepSize 2 and StepTime 3, slots
			// 0 and 1 start on cycle 1, the counter runs 3, 2, 1 down to 0 over cycles 2 to 4, and
			// slots 2 and 3 start on cycle 5.
			if (stepCnt == 0) {
				int n = current + tagStepSize.getInt();
				int i;
				for (i =  current; i < n; i ++) {
					// The bound check comes first, so the list lookups are skipped past the last
					// slot; a 0xffff address or a Mode type nibble of 0 also ends stepping.
					if ((i >= zctaAddressCount) || (tagAddress.get(i).getInt() == 0xffff) || ((tagMode.get(i).getInt()&0xf0) == 0)) {
						sost = 3;
						break;
					}
					setZdvControl(i, tagMode.get(i).getInt()&0xf);
				}
				current = i;
				stepCnt = tagStepTime.getInt();
			} else {
				stepCnt--;
			}
		}
		
		// Leaves state 3 only once the check above found every started slot confirmed.
		if ((sost == 3) && _ok) sost = 1;
		
		
		
		tagSost.setInt(sost);
		tagAlarm.setBool(alarm);
		tagStopFlow.setBool(stopFlow);
		tagStopRout.setBool(stopRout);
		return true;
	}
	
	int getZdvDly_cnt = 0;
	
	/**
	 * Debounces v, which must stay true for more than dly consecutive calls. With dly 2 the first
	 * two calls count 1 and 2 and return false, and the third returns true. A false input resets
	 * the count; with Enable off the result is false and the count stays as passed in.
	 */
	protected boolean getZdvDly(boolean v, int dly, int cnt) {
		getZdvDly_cnt = cnt;
		if (!tagEnable.getBool()) return false;
		if (v) {
			if (getZdvDly_cnt < dly) {
				getZdvDly_cnt ++;
				v = false;
			}
		} else {
			getZdvDly_cnt = 0;
		}
		return v;		
	}
	
	protected boolean getZdvOutput(int idx) {
		// A slot whose Mode command nibble is 0 counts as confirmed without feedback.
		return zdv[idx].getOutput() > 0 || (tagMode.get(idx).getInt()&0xf) == 0;
	}
	
	protected void setZdvControl(int idx, int value) {
		// Bits 4-7 of Mode select how the command is packed into the linked Control word, and the
		// mask preserves the rest of that word.
		int zdv_type = (tagMode.get(idx).getInt()&0xf0) >> 4;
		
		int v=0, m=0;
		// Type 1 writes bits 4-7: Control 0x00a5 with value 1 becomes 0x0005+0x20 = 0x0025.
		if (zdv_type == 1) {
			m = 0xff0f;
			if (value == 1) {
				v = 0x20;
			} else if (value == 2) {
				v = 0x30;
			} else {
				v = 0;
			}
		} else if (zdv_type == 2) {
			m = 0x00ff;
			v = value;
			v <<= 8;
		}
		v = (zdv[idx].getControl() & m) + v;

		zdv[idx].setControl(v);
		zdv[idx].state = value;
	}
	
	/**
	 * Reads the command back by shifting Control down by the same field offset; other types give
	 * 0.
	 */
	protected int getZdvControl(int idx) {
		int zdv_type = (tagMode.get(idx).getInt()&0xf0) >> 4;
		int v=0;
		
		if (zdv_type == 1) {
			v = zdv[idx].getControl() >> 4;
		} else if (zdv_type == 2) {
			v = zdv[idx].getControl() >> 8;
		}
		
		return v;
	}
	
	@Override
	public void saveState(Map <String, Integer> state) {
		super.saveState(state);
		saveVar(state, "cntAlarm", cntAlarm);
		saveVar(state, "cntStopFlow", cntStopFlow);
		saveVar(state, "cntStopRout", cntStopRout);
		saveVar(state, "stepCnt", stepCnt);
		saveVar(state, "current", current);
		saveVar(state, "sost", sost);
		saveVar(state, "alarm", alarm);
		saveVar(state, "stopFlow", stopFlow);
		saveVar(state, "stopRout", stopRout);
		for (int i = 0; i < zctaAddressCount; i ++) {
			saveVar(state, "state_" + i, zdv[i].state);
			saveVar(state, "address_" + i, zdv[i].address);
		}
	}
	

	@Override
	public void loadState(Map <String, Integer> state) {
		super.loadState(state);
		cntAlarm = loadVar(state, "cntAlarm", cntAlarm);
		cntStopFlow = loadVar(state, "cntStopFlow", cntStopFlow);
		cntStopRout = loadVar(state, "cntStopRout", cntStopRout);
		stepCnt = loadVar(state, "stepCnt", stepCnt);
		current = loadVar(state, "current", current);
		sost = loadVar(state, "sost", sost);
		alarm = loadVar(state, "alarm", alarm);
		stopFlow = loadVar(state, "stopFlow", stopFlow);
		stopRout = loadVar(state, "stopRout", stopRout);
		// Only slot state is read back; links stay under linkZdvItems, which compares zdv
		// addresses against the Address tags.
		for (int i = 0; i < zctaAddressCount; i ++) {
			zdv[i].state = loadVar(state, "state_" + i, zdv[i].state);
		}
	}
	
}
