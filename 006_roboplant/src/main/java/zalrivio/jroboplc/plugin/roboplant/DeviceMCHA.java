/*
 * Runs a machine state machine once per execute call. The master input comes either from groups of
 * Input lines, where any group with all members on counts, or from the manual bits of the Control
 * tag; Suspend inputs can switch it off. The command goes out through the Out channel and feedback
 * is read from the In channel, or taken from the command itself when Blok is set. Start and stop
 * delays are counted in cycles in cnt, and missing feedback leads to alarm state 4.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalrivio.jroboplc.core.api.Tag;

/**
 * Machine with start/stop sequencing, feedback control and alarm
 */
public class DeviceMCHA extends Device {
	
	/**
	 * prepareInputArrays splits the inputs by name: the TrigRes and Suspend lists are ORed, and
	 * each inner list of inpInput is one AND group of lines whose names start with Input.
	 */
	List<Input> inpTrigres = new LinkedList<>();
	List<Input> inpSuspend = new LinkedList<>();
	List<List<Input>> inpInput = new LinkedList<>();
			
	Tag tagMasterOut;
	Tag tagSost;
	Tag tagAlarm;
	Tag tagPlata;
	Tag tagCnt;
	
	Tag tagTrigRes;
	Tag tagControl;

	Tag tagBlok;

	Tag tagTimeStart;
	Tag tagTimeStop;
	
	Channel channelOut;
	Channel channelIn;

	/**
	 * Control value seen in the previous cycle, used to detect a change of the manual bits.
	 */
	int oldControl;
	int cntManAlarm;
	/**
	 * State codes: 0 stopped, 1 running, 2 starting, 3 stopping, 4 alarm, 5 suspended, 7 feedback
	 * present without command. linkChannels reports 8 through Sost without changing this field.
	 */
	int sost;
	int cnt;

	@Override
	public void prepareTags(RefBool res) {

		tagMasterOut = getOutputTag("MasterOut", res);
		tagSost = getOutputTag("Sost", res);
		tagAlarm = getOutputTag("Alarm", res);
		tagPlata = getOutputTag("Plata", res);
		tagCnt = getOutputTag("Cnt", res);
		tagTrigRes = getOutputTag("TrigRes", res);
		tagControl = getOutputTag("Control", res);
		tagBlok = getOutputTag("Blok", res);
		tagTimeStart = getOutputTag("TimeStart", res);
		tagTimeStop = getOutputTag("TimeStop", res);
		
		// Both channels share the name Channel; linkChannels keeps their address tags equal.
		channelOut = createChannel("Channel", Channel.Type.Out, res);
		channelIn = createChannel("Channel", Channel.Type.In, res);

		prepareInputArrays();
		if( res.value )
			resetState();
	}

	protected void resetState() {
		tagMasterOut.setInt(0);
		tagSost.setInt(0);
		tagAlarm.setInt(0);
		tagPlata.setInt(0);
		tagCnt.setInt(0);
		tagTrigRes.setInt(0);
		sost = 0;
		cnt = 0;
		oldControl = 0;
	}
	
	/**
	 * Only adjacent inputs with the same name share a group. Input1, Input1, Input2, Input1 yields
	 * three groups, with the last Input1 starting a new one.
	 */
	protected void prepareInputArrays() {
		inpTrigres.clear();
		inpSuspend.clear();
		inpInput.clear();
		
		String curInpName = "";
		List<Input> curList = null;
		
		for( Input inp : inputs ) {
			switch(inp.name) {
			case "TrigRes":
				inpTrigres.add(inp);
				break;
			case "Suspend":
				inpSuspend.add(inp);
				break;
			default:
				if(inp.name.startsWith("Input")) {
					// inputs with the same name form one AND group
					if(! inp.name.equals(curInpName)) {
						curList = null;
						curInpName = inp.name;
					}
					if(curList == null) {
						curList = new LinkedList<>();
						inpInput.add(curList);
					}
					curList.add(inp);
				}
			}
		}
	}

	/**
	 * An empty group yields false, so it cannot switch the master input on.
	 */
	public boolean getValueAnd(List<Input> list) {
		for(Input inp : list)
			if(inp.getInt() == 0)
				return false;
		return list.size() > 0;
	}

	public boolean getValueOr(List<Input> list) {
		for(Input inp : list)
			if(inp.getInt() > 0)
				return true;
		return false;
	}

	@Override
	public boolean execute() {
		
		boolean pTrig = false;
		boolean pSusp = false;
		boolean pInput = false;

		int sostNew = 0;
		boolean hand_stop = false;
		boolean plataIn = false;
		boolean plataOut = false;
		
		// Control flags
		int control = tagControl.getInt();

		// Alarm flag
		tagAlarm.setBool(sost == 4);

		// Related channels
		if( ! linkChannels() )
			return true;

		// Reset from the "TrigRes" inputs
		pTrig = getValueOr(inpTrigres);

		// Reset from HMI, the request bit is cleared
		if ((control & 0x04) > 0) {
			pTrig = true;
			// Clears the 0x04 request bit and writes the value back so that an HMI reset acts
			// once. The mask also drops any bits above 0xff.
			control &= 0xfb;
			tagControl.setInt(control);
		}

		// Reset when manual control is switched on
		if (control != oldControl) {
			// Resets when the low two bits become 0x03 through a change of those bits. For
			// example, 0x01 to 0x03 gives (0x03 ^ 0x01) & 0x03 = 0x02, which is above zero.
			if (((control & 0x03) == 0x03) && (((control ^ oldControl) & 0x03) > 0)) {
				pTrig = true;
			}
			oldControl = control;
		}

		// Suspend inputs
		pSusp = getValueOr(inpSuspend);

		// Input is on when all inputs of any group are on
		for(List<Input> list : inpInput)
			if(getValueAnd(list)) {
				pInput = true;
				break;
			}

		// Manual control overrides the inputs
		boolean mstin;
		// Either of the low two bits selects manual mode. Bit 0x02 commands run; without it,
		// hand_stop lets the stopping state end at once.
		if ((control & 0x03) > 0) {
			mstin = (control & 0x02) > 0;
			hand_stop = !mstin;
		} else {
			mstin = pInput;
		}
		// Kept from before the suspend step so the check after the switch can tell whether the
		// machine would otherwise run.
		boolean mstin_nosusp = mstin;

		// Suspend switches the master input off
		if (pSusp) {
			mstin = false;
		}
		else if (sost == 5) {
			// Leaving suspend returns to stopped, so case 0 can restart the machine in this same
			// cycle.
			sost = 0;
		}
		
		// Actual feedback from the channel
		plataIn = channelIn.tagValue.getInt() > 0;

		// With blocking, the feedback follows the master input
		boolean pin;
		// With Blok set, the feedback equals the command, so missing channel feedback cannot lead
		// to the alarm state.
		if (tagBlok.getInt() > 0) {
			pin = mstin;
		} else {
			pin = plataIn;
		}

		// MCHA algorithm -------------------------------------------------
		switch (sost) {
		case 0: // STOPPED->
			if (mstin) {
				sostNew = 2;
				plataOut = true;
				cnt = 1;
			} else {
				plataOut = false;
				if (pin) {
					sostNew = 7;
				} else {
					sostNew = 0;
				}
			}
			break;
		case 1: // RUNNING->
			if (mstin) {
				cnt = 0;
				if (pin) {
					sostNew = 1;
					plataOut = true;
				} else {
					// Lost feedback while commanded moves to alarm and drops the output.
					sostNew = 4;
					plataOut = false;
				}
			} else {
				sostNew = 3;
				// The output stays on during stopping only when TimeStop is positive.
				plataOut = tagTimeStop.getInt() > 0;
				cnt = 1;
			}
			break;
		// Case 0 enters this state with cnt 1. With TimeStart 3 the machine stays here while cnt
		// is 1 and 2, and decides on the third cycle: running with feedback, alarm without it.
		case 2: // STARTING->
			if (mstin) {
				if (pin) {
					if (cnt >= tagTimeStart.getInt()) {
						sostNew = 1;
						plataOut = true;
						cnt = 0;
					} else {
						sostNew = 2;
						plataOut = true;
						cnt++;
					}
				} else {
					if (cnt >= tagTimeStart.getInt()) {
						sostNew = 4;
						plataOut = false;
						cnt = 0;
					} else {
						sostNew = 2;
						plataOut = true;
						cnt++;
					}
				}
			} else {
				sostNew = 0;
				plataOut = false;
				cnt = 0;
			}
			break;
		case 3: // STOPPING->
			if (mstin) {
				sostNew = 2;
				plataOut = true;
				cnt = 1;
			} else {
				// hand_stop ends the stop delay at once; feedback still present afterwards leads
				// to state 7.
				if (cnt >= tagTimeStop.getInt() || hand_stop) {
					if (pin) {
						sostNew = 7;
						plataOut = false;
						cnt = 0;
					} else {
						sostNew = 0;
						plataOut = false;
						cnt = 0;
					}
				} else {
					sostNew = 3;
					plataOut = true;
					cnt++;
				}
			}
			break;
		case 4: // ALARM->
			if (mstin) {
				// Alarm clears only through a reset while the master input is on, or by removing
				// the master input.
				if (pTrig) {
					sostNew = 0;
					plataOut = false;
				} else {
					sostNew = 4;
					plataOut = false;
				}
			} else {
				plataOut = false;
				if (pin) {
					sostNew = 7;
				} else {
					sostNew = 0;
				}
			}
			break;
		case 7: // MAN_WORK->
			if (mstin) {
				sostNew = 2;
				plataOut = true;
				cnt = 1;
			} else {
				if (pin) {
					sostNew = 7;
					plataOut = false;
					cnt = 0;
				} else {
					sostNew = 0;
					plataOut = false;
				}
			}
			break;
		}
		// Suspend overrides the switch result but not the alarm, and only while the unsuspended
		// master input is on. A suspended machine whose master input has gone off falls to 0,
		// since the switch has no case 5.
		if (pSusp && sost != 4 && mstin_nosusp) {
			sostNew = 5;
			plataOut = false;
			cnt = 0;
		}

		sost = sostNew;

		// MasterOut needs both the running state and an active input group; when Control bit 0x01
		// is set, an active group alone is enough.
		boolean masterOut = sost == 1 && pInput;

		if (((control & 0x03) == 0x01) || ((control & 0x03) == 0x03)) {
			// Manual mode
			if (pInput)
				masterOut = true;
		}
		
		// Out------------------------------------------------
		channelOut.tagValue.setBool(plataOut);
		tagTrigRes.setBool(pTrig);
		tagAlarm.setBool(sost == 4);

		tagSost.setInt(sost);
		// Plata reports the real channel feedback even when Blok replaces it in the state machine.
		tagPlata.setBool(plataIn);
		tagCnt.setInt(cnt);
		tagMasterOut.setBool(masterOut);

		return true;
	}

	/**
	 * Copies the Out channel's address to the In channel when they differ. If either channel is
	 * not ok, Sost is set to 8 and execute returns before the state machine, leaving sost and
	 * every output except Alarm unchanged.
	 */
	protected boolean linkChannels() {
		// Checking the relationship between the channels ------------------
		if (!(channelIn.tagAddrNum.getInt() == channelOut.tagAddrNum.getInt())) {
			channelOut.tagAddrNum.copyValueTo(channelIn.tagAddrNum);
		}
	

		boolean chnl_ok = true;
		chnl_ok = chnl_ok && channelIn.isOk();
		chnl_ok = chnl_ok && channelOut.isOk();

		// If can't link to the adapter----------------------------------
		if (!chnl_ok) {
			tagSost.setInt(8);
			return false;
		}
		return chnl_ok;
	}

	@Override
	public void saveState(Map<String, Integer> state) {
		super.saveState(state);
		saveVar(state, "oldControl", oldControl);
		saveVar(state, "cntManAlarm", cntManAlarm);
		saveVar(state, "sost", sost);
		saveVar(state, "cnt", cnt);
	}

	@Override
	public void loadState(Map<String, Integer> state) {
		super.loadState(state);
		oldControl = loadVar(state, "oldControl", oldControl);
		cntManAlarm = loadVar(state, "cntManAlarm", cntManAlarm);
		sost = loadVar(state, "sost", sost);
		cnt = loadVar(state, "cnt", cnt);
	}
}
