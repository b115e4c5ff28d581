/*
 * Runs a list of linked devices as a start/stop sequence. Each execute() cycle relinks the Address
 * slots to devices, reads the inputs, and moves a state code kept in sost. That state starts
 * devices one at a time after their start delay, stops them in reverse after their stop delay, or
 * drops them all on emergency stop. A slot asks its device to run by setting bit 0x10 of the
 * device's output index 6 and records this in MchbItem.state; before clearing the bit, the other
 * sequencers in the module are asked whether they still run that address. prepareTags builds the
 * slot arrays and must run before execute.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalrivio.jroboplc.core.api.Tag;

// SEQC
public class DeviceSEQC extends Device {
	
	/**
	 * Bit flags read from each ModeFlags slot; the value divided by 256 is a flow-count threshold
	 * used together with MF_FLOW.
	 */
	private static final int MF_NONE_STOPPABLE		= 0x01;
	private static final int MF_TRANSPARENT_START	= 0x02;
	private static final int MF_TRANSPARENT_WORK	= 0x04;
	private static final int MF_FLOW_CONTROLLER		= 0x08;
	private static final int MF_FLOW				= 0x10;
	private static final int MF_WATCHING_ONLY		= 0x20;
	private static final int MF_SOLE_OWNER			= 0x40;
	
	Input inpStart;
	Input inpStop;
	Input inpStopEmrg;
	Input inpStopFlow;
	
	/**
	 * Per-slot cache of the linked device's outputs 0 (masterout), 1 (sost) and 6 (control); a
	 * null tag reads as 0 and writes to it are dropped.
	 */
	public static class MchbItem {
		
		/**
		 * 1 while this sequencer has asked the slot's device to run.
		 */
		int state = 0;
		int address = -1;
		Tag masterout = null;
		Tag sost = null;
		Tag control = null;
		
		public int getMasterOut() {
			return masterout == null ? 0 : masterout.getInt();
		}
		
		public int getSost() {
			return sost == null ? 0 : sost.getInt();
		}
		
		public int getControl() {
			return control == null ? 0 : control.getInt();
		}
		
		public void setControl(int value) {
			if (control != null) control.setInt(value);
		}
	}
	
	/**
	 * Filled in prepareTags; setMchbControl asks these so it does not clear a control bit that
	 * another sequencer still needs.
	 */
	List<DeviceSEQC> otherSeqc = new LinkedList<>();
	
	Tag tagSost;
	Tag tagCurrentAddr;
	Tag tagAlarm;
	Tag tagCode;
	Tag tagCheck;
	Tag tagFlags;
	List<Tag> tagAddress = new ArrayList<>();
	List<Tag> tagDelays = new ArrayList<>();
	List<Tag> tagModeFlags = new ArrayList<>();
	
	MchbItem[] mchb;
	
	int addressCount;
	
	/**
	 * cnt counts cycles toward curDelay, podachaCnt counts cycles with flow disabled (capped at
	 * 0x100), current is the slot being worked on and sost is the sequence state also published to
	 * Sost.
	 */
	int cnt;
	int curDelay;
	int podachaCnt;
	int current;
	int sost;
	
	@Override
	public void prepareTags(RefBool res) {
		inpStart = getInput("Start", res);
		inpStop = getInput("Stop", res);
		inpStopEmrg = getInput("StopEmrg", res);
		inpStopFlow = getInput("StopFlow", res);
		
		tagSost = getOutputTag("Sost", res);
		tagCurrentAddr = getOutputTag("Current", res);
		tagAlarm = getOutputTag("Alarm", res);
		tagCode = getOutputTag("Code", res);
		tagCheck = getOutputTag("Check", res);
		tagFlags = getOutputTag("Flags", res);
		
		prepareOtherSeqc();
		prepareOutputArrays();
		
		if (res.value) resetState();
	}
	
	private void prepareOtherSeqc() {
		for (Device dev : module.devicesByOrder) 
			if ((dev instanceof DeviceSEQC) && dev != this) otherSeqc.add((DeviceSEQC) dev);
	}
	
	/**
	 * Slots are numbered from 0, and counting stops at the first index missing any of Address,
	 * Delays or ModeFlags; e.g. Address0..2 present but Delays2 absent gives addressCount 2.
	 */
	private void prepareOutputArrays() {
		tagAddress.clear();
		tagDelays.clear();
		tagModeFlags.clear();
		int i = 0;
		Output addr, dly, flg;
		while (true) {
			addr = getOutput("Address" + i);
			dly = getOutput("Delays" + i);
			flg = getOutput("ModeFlags" + i);
			if (addr == null || dly == null || flg == null) break;
			tagAddress.add(addr.tag);
			tagDelays.add(dly.tag);
			tagModeFlags.add(flg.tag);
			i++;
		}
		addressCount = i;
		
		initMchbItems();
	}
	
	protected void initMchbItems() {
		mchb = new MchbItem[addressCount];
		for (int i = 0; i < addressCount; i++) {
			mchb[i] = new MchbItem();
		}
	}
	
	protected void resetState() {
		tagSost.setInt(0);
		// 0xffff is the "no address" marker used for slots and the published current address.
		tagCurrentAddr.setInt(0xffff);
		tagAlarm.setInt(0);
		tagCode.setInt(0);
		tagCheck.setInt(0);
		
		cnt = 0;
		curDelay = 0;
		podachaCnt = 0;
		current = 0;
		sost = 0;
	}
	
	/**
	 * Relinks only slots whose Address changed; an unknown address is written back as 0xffff.
	 * Reaching a 0xffff slot ends the pass, so later slots keep their old links.
	 */
	protected void linkMchbItems() {
		
		int addr;
		Device d;
		Output output;
		
		for (int i = 0; i < addressCount; i++) {
			
			addr = tagAddress.get(i).getInt();
			if (mchb[i].address == addr) continue;
			
			mchb[i].address = addr;
			mchb[i].masterout = null;
			mchb[i].sost = null;
			mchb[i].control = null;
			if (addr == 0xffff) return;
			
			d = module.getDevice(addr);
			if (d != null) {
				if ((output = d.getOutput(0)) != null) mchb[i].masterout = output.tag;
				if ((output = d.getOutput(1)) != null) mchb[i].sost = output.tag;
				if ((output = d.getOutput(6)) != null) mchb[i].control = output.tag;
			} else {
				tagAddress.get(i).setInt(0xffff);
				mchb[i].address = 0xffff;
				mchb[i].masterout = null;
				mchb[i].sost = null;
				mchb[i].control = null;
			}
			
		}
	}
	
	@Override
	public boolean execute() {
		
		linkMchbItems();
		
		// Start also needs Code in the range 1..0xfffe.
		final boolean _start = inpStart.getInt() > 0 && tagCode.getInt() > 0 && tagCode.getInt() < 0xffff;
		final boolean _stop = inpStop.getInt() > 0;
		final boolean _emrgstop = inpStopEmrg.getInt() > 0;
		boolean _podachaEn = inpStopFlow.getInt() == 0;
		
		int i, modeflags;
		
		if (sost > 0 && current > 0) {
			for (i = 0; i < current; i++) {
				modeflags = tagModeFlags.get(i).getInt();
				
				// A started MF_FLOW_CONTROLLER slot whose master output is 0 disables flow for
				// itself and the slots checked after it.
				if ((modeflags & MF_FLOW_CONTROLLER) > 0) _podachaEn &= getMchbMasterOut(i) > 0;
				
				// With flow disabled, an MF_FLOW slot and those after it are stopped once
				// podachaCnt reaches the flags' high byte; e.g. flags 0x0310 trips after 3 cycles,
				// and starting resumes from that slot.
				if (!_podachaEn && (modeflags & MF_FLOW) > 0 && podachaCnt >= modeflags / 256) {
					stopMchbSequence(i, current, 0);
					current = i;
					sost = 1;
					break;
				}
				
				// A started slot whose master output fell to 0, unless MF_TRANSPARENT_WORK is set,
				// stops the slots after it and restarts from itself, or enters alarm state 4 if
				// its device reports 4 or 5.
				if (getMchbMasterOut(i) == 0 && (modeflags & MF_TRANSPARENT_WORK) == 0) {
					stopMchbSequence(i + 1, current, 0);
					current = i;
					if (checkMchbInAlarm(i)) sost = 4; else sost = 1;
				}
			}
		}
		
		if (_podachaEn) podachaCnt = 0;
		else if (podachaCnt < 0x100) podachaCnt++;
		
		// Stop applies in states 1, 2, 4 and 6; emergency stop is checked afterwards, so it
		// overrides stop and also applies in state 3.
		if (sost == 1 || sost == 2 || sost == 4 || sost == 6) {
			if (_stop) sost = 3;
		}
		
		if (sost == 1 || sost == 2 || sost == 3 || sost == 4 || sost == 6) {
			if (_emrgstop) sost = 5;
		}
		
		// From idle, a start without any stop request begins at slot 0; otherwise the alarm is
		// cleared.
		if (sost == 0) {
			if (!_start || _stop || _emrgstop) tagAlarm.setInt(0);
			else {
				sost = 1;
				current = 0;
				cnt = 0;
			}
		}
		
		// State 6 waits while the current device's control already has bit 0x10 set, then returns
		// to state 1.
		if (sost == 6 && (mchb[current].getControl() & 0x10) == 0) sost = 1;
		
		if (sost == 1) {
			modeflags = tagModeFlags.get(current).getInt();
			
			// An MF_SOLE_OWNER slot whose device already runs before this sequencer asked for it
			// is held in state 6.
			if ((modeflags & MF_SOLE_OWNER) > 0 && mchb[current].state == 0 && (mchb[current].getControl() & 0x10) > 0) {
				sost = 6;
			} else if ((modeflags & MF_FLOW) > 0 && !_podachaEn) {
				setMchbControl(current, 0);
				cnt = 0;
			} else {
				
				// The first pass on a slot requests the start and loads its start delay; later
				// passes set bit 0x10 again if another sequencer cleared it.
				if (mchb[current].state == 0) {
					setMchbControl(current, 1);
					curDelay = getMchbStartDelay(current);
					cnt = 0;
				} else {
					i = mchb[current].getControl();
					if ((i & 0x10) == 0 && (modeflags & MF_WATCHING_ONLY) == 0)
						mchb[current].setControl(i | 0x10);
				}
				
				// After the delay, the slot counts as started if its master output is 1 or
				// MF_TRANSPARENT_START is set; passing addressCount or reaching a 0xffff slot
				// gives state 2.
				if (cnt < curDelay) cnt++;
				if (cnt >= curDelay) {
					if (getMchbMasterOut(current) == 1 || (modeflags & MF_TRANSPARENT_START) > 0) {
						current++;
						
						boolean listEnd = true;
						if (current < addressCount && tagAddress.get(current).getInt() != 0xffff) listEnd = false;
						if (listEnd) sost = 2; 
					} else if (mchb[current].getSost() == 4 || mchb[current].getSost() == 5) sost = 4;
				}
			}
		}
		
		if (sost == 2 && current < addressCount) {
			setMchbControl(current, 1);
		}
		
		// Stopping walks from current back to slot 0, releasing each slot and waiting its stop
		// delay; slots without an address are passed one per cycle, and at slot 0 everything is
		// released and the state goes idle.
		if (sost == 3) {
			boolean inList = false;
			if (current < addressCount && tagAddress.get(current).getInt() != 0xffff) inList = true;
			
			if (inList) {
				if (mchb[current].state == 1) {
					setMchbControl(current, 0);
					curDelay = getMchbStopDelay(current);
					cnt = 0;
				}
				
				if (cnt < curDelay) cnt++;
				if (cnt >= curDelay) {
					if (current == 0) {
						stopAll();
						sost = 0;
					} else current--;
				}
				
			} else {
				if (current == 0) {
					stopAll();
					sost = 0;
				} else current--;
			}
		}
		
		// Alarm is left only when the current device no longer reports 4 or 5 and a valid start
		// request is present.
		if (sost == 4 && !checkMchbInAlarm(current) && _start) {
			sost = 1;
			tagAlarm.setInt(0);
		}
		
		if (sost == 5) {
			stopAll();
			sost = 0;
		}
		
		if ((sost == 1 || sost == 3 || sost == 4 || sost == 6) && current < addressCount) tagCurrentAddr.setInt(tagAddress.get(current).getInt());
		else tagCurrentAddr.setInt(0xffff);
		
		tagAlarm.setInt(sost == 4 || sost == 6 ? 1 : 0);
		
		tagSost.setInt(sost);
		
		return true;
	}
	
	protected int getMchbMasterOut(int idx) {
		return mchb[idx].getMasterOut();
	}
	
	/**
	 * Delays packs the start delay above the low byte and the stop delay in it: 0x0A02 gives 10
	 * start cycles and 2 stop cycles.
	 */
	protected int getMchbStartDelay(int idx) {
		return tagDelays.get(idx).getInt() >> 8;
	}
	
	protected int getMchbStopDelay(int idx) {
		return tagDelays.get(idx).getInt() & 0xff;
	}
	
	protected boolean checkMchbInAlarm(int idx) {
		int i = mchb[idx].getSost();
		
		return i == 4 || i == 5;
	}
	
	/**
	 * MF_WATCHING_ONLY slots change state but never write control. Clearing masks with 0xef, which
	 * drops bit 0x10 and every bit above the low byte, and happens only if no other sequencer
	 * reports the address running.
	 */
	protected void setMchbControl(int idx, int value) {
		int ctrl = mchb[idx].getControl();
		
		if (value > 0) {
			mchb[idx].state = 1;
			if ((tagModeFlags.get(idx).getInt() & MF_WATCHING_ONLY) == 0) mchb[idx].setControl(ctrl | 0x10);
		} else {
			mchb[idx].state = 0;
			
			boolean runByOther = false;
			for (DeviceSEQC seqc : otherSeqc) {
				if (seqc.checkMchbState(mchb[idx].address)) {
					runByOther = true;
					break;
				}
			}
			
			if (!runByOther && (tagModeFlags.get(idx).getInt() & MF_WATCHING_ONLY) == 0) mchb[idx].setControl(ctrl & 0xef);
		}
	}
	
	/**
	 * idxend is inclusive; MF_NONE_STOPPABLE slots are skipped unless stoparmo > 0, and execute
	 * passes 0.
	 */
	protected void stopMchbSequence(int idxbeg, int idxend, int stoparmo) {
		for (int i = idxbeg; i <= idxend && i < addressCount; i++)
			if ((tagModeFlags.get(i).getInt() & MF_NONE_STOPPABLE) == 0 || stoparmo > 0) {
				mchb[i].state = 0;
				setMchbControl(i, 0);
			}
	}
	
	/**
	 * Stops at the first slot whose linked address is 0xffff.
	 */
	protected void stopAll() {
		for (int i = 0; i < addressCount && mchb[i].address != 0xffff; i++) {
			mchb[i].state = 0;
			setMchbControl(i, 0);
		}
	}
	
	/**
	 * Finds the first slot holding addr before any 0xffff slot; watching-only slots report not
	 * running.
	 */
	protected boolean checkMchbState(int addr) {
		boolean running = false;
		for (int i = 0; i < addressCount; i++) {
			if (tagAddress.get(i).getInt() == addr) {
				if ((tagModeFlags.get(i).getInt() & MF_WATCHING_ONLY) == 0) running = mchb[i].state > 0; else running = false;
				break;
			}
			if (tagAddress.get(i).getInt() == 0xffff) break;
		}
		return running;
	}
	
	@Override
    public void saveState(Map<String, Integer> state) {
    	super.saveState(state);
    	saveVar(state, "cnt", cnt);
    	saveVar(state, "curDelay", curDelay);
    	saveVar(state, "podachaCnt", podachaCnt);
    	saveVar(state, "current", current);
    	saveVar(state, "sost", sost);
    	// Per-slot states use the keys state_0, state_1 and so on; loadState restores only as many
    	// as the current addressCount.
    	for (int i = 0; i < addressCount; i++) saveVar(state, "state_" + i, mchb[i].state);
    }
    
    @Override
    public void loadState(Map<String, Integer> state) {
    	super.loadState(state);
    	cnt = loadVar(state, "cnt", cnt);
    	curDelay = loadVar(state, "curDelay", curDelay);
    	podachaCnt = loadVar(state, "podachaCnt", podachaCnt);
    	current = loadVar(state, "current", current);
    	sost = loadVar(state, "sost", sost);
    	for (int i = 0; i < addressCount; i++) mchb[i].state = loadVar(state, "state_" + i, mchb[i].state);
    }
}
