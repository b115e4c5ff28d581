/*
 * Runs a cycle-by-cycle start/stop state machine for one driven unit. Grouped inputs and the
 * manual Control bits form a run demand. A feedback signal from InputZ, the input channel or the
 * demand itself confirms it, and the result drives the output channel, MasterOut and Alarm.
 * prepareTags binds tags and channels, groups the inputs and resets state. After that, execute
 * runs once per cycle, but linkChannels must succeed first, otherwise the cycle only writes Sost
 * 8. The fields sost, cnt, oldControl and cntManAlarm carry state between cycles and are persisted
 * by saveState and loadState.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalrivio.jroboplc.core.api.Tag;

public class DeviceMCHB extends Device {

	private static final int FL_IGNORE_SUSPEND_ON_START		 = 0x0200;
	private static final int FL_ALARM_ON_SUSPEND			 = 0x0100;
	private static final int FL_MASTEROUT_BY_PLATA			 = 0x0004;
	private static final int FL_INSTANT_STOP_DISABLED		 = 0x0010;
	private static final int FL_PLATA_CTRL_LEVEL			 = 0x0080;
	private static final int FL_EXTINPUT_DISABLED			 = 0x0008;
	/**
	 * The low two bits select the mode: 0 and 1 use both channels, 2 makes the state follow
	 * feedback and leaves the output channel untouched, and 3 takes feedback from the demand and
	 * needs no input channel.
	 */
	private static final int FL_MODE						 = 0x0003;


	// Inputs
	List<Input> 		inpTrigres 	= new LinkedList<>();
	List<Input> 		inpSuspend 	= new LinkedList<>();
	/**
	 * execute ANDs the inputs inside each inner list through getValueAnd and ORs the lists
	 * together.
	 */
	List<List<Input>> 	inpInput 	= new LinkedList<>();
	Input 				inputZ;

	// Outputs
	Tag 				tagMasterOut;
	Tag 				tagSost;
	Tag 				tagAlarm;
	Tag 				tagPlata;
	Tag 				tagCnt;
	Tag 				tagTrigRes;

	// Channels
	Channel 			channelOut;
	Channel 			channelIn;

	Tag 				tagFlags;
	Tag 				tagControl;
	Tag 				tagBlok;
	Tag 				tagTimeStart;
	Tag 				tagTimeStop;
	Tag 				tagInput;
	Tag 				tagInputExt;

		
	/**
	 * Holds the previous Control value so that a change of the manual-mode bits can be detected.
	 */
	int 				oldControl;
	int 				cntManAlarm;
	/**
	 * Holds the current state: 0 stop, 1 running, 2 start pause, 3 stop pause, 4 alarm, 5
	 * suspended, 7 stopped while feedback is still present.
	 */
	int 				sost;
	/**
	 * Counts cycles in the start and stop pauses and is compared with TimeStart and TimeStop.
	 */
	int 				cnt;
	
	@Override
	public void prepareTags(RefBool res) {
		tagMasterOut = getOutputTag ("MasterOut"	,res);
		tagSost 	= getOutputTag ("Sost"		,res);
		tagAlarm 	= getOutputTag ("Alarm"		,res);
		tagPlata 	= getOutputTag ("Plata"		,res);
		tagCnt		= getOutputTag ("Cnt"		,res);
		tagTrigRes	= getOutputTag ("TrigRes"	,res);
		tagControl	= getOutputTag ("Control"	,res);
		tagBlok		= getOutputTag ("Blok"		,res);
		tagTimeStart= getOutputTag ("TimeStart"	,res);
		tagTimeStop	= getOutputTag ("TimeStop"	,res);

		channelOut	= createChannel("Channel1"		,Channel.Type.Out	,res);
		channelIn	= createChannel("Channel2"		,Channel.Type.In	,res);
		tagFlags	= getOutputTag ("Flags"		,res);

		tagInput	= getOutputTag ("Input"		,res);
		tagInputExt	= getOutputTag ("InputExt"	,res);
		
		prepareInputArrays();
		
		// State is reset only when every tag and channel was found, because resetState
		// dereferences the output tags.
		if(res.value) {
			resetState();
		}
	}

	protected void resetState() {
		tagMasterOut.setInt(0);
		tagSost.setInt(0);
		tagAlarm.setInt(0);
		tagPlata.setInt(0);
		tagCnt.setInt(0);
		tagTrigRes.setInt(0);
		tagInput.setInt(0);
		tagInputExt.setInt(0);
		
		sost = 0;
		cnt = 0;
		oldControl = 0;
	}
	
	/**
	 * Consecutive inputs with the same Input-prefixed name form one group, e.g. Input1, Input1,
	 * Input2 gives [[Input1, Input1], [Input2]], while Input1, Input2, Input1 gives three groups.
	 * A TrigRes or Suspend input in between does not break a group, and names without the Input
	 * prefix are ignored.
	 */
	protected void prepareInputArrays() {
		inpTrigres.clear();
		inpSuspend.clear();
		inpInput.clear();
		inputZ = null;

		String curInpName = "";
		List<Input> curList = null;
		
		for(Input inp : inputs) {
			switch (inp.name) {
			case "TrigRes":
				inpTrigres.add(inp);
				break;
			case "Suspend":
				inpSuspend.add(inp);
				break;
			case "InputZ":
				inputZ = inp;
				break;
			default:
				if(inp.name.startsWith("Input")) {
					if(!inp.name.equals(curInpName)) {
						// New set of inputs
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
	 * An empty group yields false, so it never asserts the demand.
	 */
	public boolean getValueAnd(List<Input> list) {
		for(Input inp : list) {
			if(inp.getInt() == 0) {
				return false;
			}
		}
		return list.size() > 0;		// Return TRUE, if this list contains at least one element
	}
	
	/**
	 * Only positive values count, and an empty list gives false.
	 */
	public boolean getValueOr(List<Input> list) {
		for(Input inp : list) {
			if(inp.getInt() > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean execute() {
		boolean pTrig = false;
		boolean pSusp = false;
		boolean pSuspInput = false;
		boolean pInput = false;
		int sostNew = 0;
		boolean hand_stop = false;
		boolean plataIn = false;
		boolean plataOut = false;

		int flags = tagFlags.getInt();
		int control = tagControl.getInt();
		int flags_mode = flags & FL_MODE;

		// This is written before the channel check, so the previous cycle's alarm stays visible
		// while the channels are down.
		tagAlarm.setBool(sost == 4);	// Alarm!!!
		
		if(!linkChannels(flags_mode)) {
			return true;
		}

		// Директива
		pTrig = getValueOr(inpTrigres);
		// Control bit 2 is a one-shot reset request: it sets pTrig and is cleared at once. The
		// 0xfb mask also drops the bits above the low byte, e.g. 0x114 becomes 0x10.
		if((control & 4) > 0) {
			pTrig = true;
			control &= 0xfb;
			tagControl.setInt(control);
		}

		// Переход в ручной режим сбрасывает аварию
		if(control != oldControl) {
			// Only a change of the low two bits into 3 counts. For example, oldControl 0 and
			// control 3 resets an alarm, while a change in the other bits alone does not.
			if((control & 3) == 3 && ((control ^ oldControl) & 3) > 0) {
				// Если режим изменился до ручного
				pTrig = true;
			}
			oldControl = control;
		}
		
		// Suspend игнорируется при sost = 0 или 2, если задан FL_IGNORE_SUSPEND_ON_START
		pSuspInput = getValueOr(inpSuspend);
		if(pSuspInput && (sost == 0 || sost == 2) && ((flags & FL_IGNORE_SUSPEND_ON_START) > 0)) {
			pSusp = false;
		} else {
			pSusp = pSuspInput;
		}
		
		// Дополнительный вход
		boolean inputOutExt = (control & 16) > 0;
		
		for(List<Input> list : inpInput) {
			if(getValueAnd(list)) {
				pInput = true;
				break;
			}
		}
		
		// Дополнительный вход включает выход, если это не запрещено флагом
		if(inputOutExt && ((flags & FL_EXTINPUT_DISABLED) == 0)) {
			pInput = true;
		}
		
		// Выбор между ручным управлением и входами
		boolean mstin;
		// Manual modes sit in the low two bits: 1 forces the demand off and marks a hand stop,
		// which cuts the stop pause short, while 2 and 3 force the demand on.
		if((control & 3) > 0) {
			mstin = (control & 2) > 0;
			hand_stop = !mstin;		// Ручной - взводим флаг ручного стопа
		} else {
			mstin = pInput;
		}
		
		// The suspend override after the state switch needs the demand as it was before Suspend
		// cleared it.
		boolean mstin_nosusp = mstin;	// MSTIN без учета Suspend-на
		
		// Suspend
		if(pSusp) {
			mstin = false;
		} else if(sost == 5) {
			// Once Suspend drops, a suspended unit restarts from stop.
			sost = 0;
		}

		if(inputZ != null) {
			// ВхZ имеет приоритет над всеми прочими настройками Плата-вход
			plataIn = inputZ.getInt() > 0;
		} else if(flags_mode == 3) {
			plataIn = mstin;
		} else if((flags & FL_PLATA_CTRL_LEVEL) > 0) {
			plataIn = channelIn.tagValue.getInt() > 0;
		} else {
			plataIn = channelIn.tagValue.getInt() == 0;
		}
		
		boolean pin;
		// With Blok set, the feedback is bypassed and the demand is taken as its own confirmation.
		if(tagBlok.getInt() > 0) {
			pin = mstin;
		} else { 
			pin = plataIn;
		}
		
		// States not listed here, such as 6 or a restored 8, leave sostNew at 0 and fall back to
		// stop.
		switch(sost) {
		case 0:	 // Стоп
			if(mstin) {
				sostNew = 2;
				plataOut = true;
				cnt = 1;
			} else if(pin) { 
				sostNew = 7;
				plataOut = false;
			} else {
				sostNew = 0;
				plataOut = false;
			}
			break;
		case 1:	 // Работа
			if(mstin){
				if(pin) {
					sostNew = 1;
					plataOut = true;
					cnt = 0;
				} else if(((flags & FL_INSTANT_STOP_DISABLED) != 0) && (cnt < tagTimeStart.getInt())) {
					sostNew = 1;
					plataOut = true;
					cnt++;
				} else {
					sostNew = 4;
					plataOut = false;
					cnt = 0;
				}
			} else {
				sostNew = 3;
				// The output channel is held on through the stop pause only if TimeStop is
				// positive.
				plataOut = tagTimeStop.getInt() > 0;
				cnt = 1;
			}
			break;
		case 2:	 // Пауза старта
			if(mstin) { 
				if(pin) {
					// Example with TimeStart 3: the unit enters with cnt 1, stays in state 2 while
					// cnt is 1 and 2, and goes to running when cnt reaches 3.
					// FL_MASTEROUT_BY_PLATA skips this wait as soon as feedback is present.
					if(cnt < tagTimeStart.getInt() && (flags & FL_MASTEROUT_BY_PLATA) <= 0) {
						sostNew = 2;
						plataOut = true;
						cnt++;
					} else { 
						sostNew = 1;
						plataOut = true;
						cnt = 0;
					}
				} else {	// Плата не ответила. Авария.
					if(cnt >= tagTimeStart.getInt()) {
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
		case 3: 	// Пауза стоп
			if(mstin) {
				sostNew = 2;
				plataOut = true;
				cnt = 1;
			} else if((cnt < tagTimeStop.getInt()) && !hand_stop) {
				sostNew = 3;
				plataOut = true;
				cnt++;
			} else if(pin) {
				sostNew = 7;
				plataOut = false;
				cnt = 0;
			} else {
				sostNew = 0;
				plataOut = false;
				cnt = 0;
			}
			break;
		case 4:	 // Авария
			if(pTrig) {
				sostNew = 0;
				plataOut = false;
			} else { 
				sostNew = 4;
				plataOut = false;
			}
			break;
		// This case is reached only while pSusp holds, because a cleared suspend resets sost to 0
		// earlier. sostNew stays 0 here unless the override below keeps it at 5.
		case 5:	 // Suspend
			plataOut = false;
			cnt = 0;
			break;
		case 7:	 // Состояние стоп и ожидание силового
			if(mstin) { 
				sostNew = 2;
				plataOut = true;
				cnt = 1;
			} else if(pin) { 
				sostNew = 7;
				plataOut = false;
				cnt = 0;
			} else {
				sostNew = 0;
				plataOut = false;
			}
			break;
		}

		// && binds tighter than ||. As a result, a raw Suspend input blocks the entry into running
		// even when FL_IGNORE_SUSPEND_ON_START masked it during the start, and an active suspend
		// with the demand present moves any non-alarm state to 5.
		if(pSuspInput && sostNew == 1 || pSusp && sost != 4 && mstin_nosusp) {
			sostNew = 5;
			cnt = 0;
			plataOut = false;
		}

		// In mode 2 the state machine result is overridden, and the state simply mirrors feedback.
		if(flags_mode == 2) {
			sostNew = plataIn ? 1 : 0;
			cnt = 0;
		} else if((control & 8) > 0) {
			// Блокировка МЧА без блокировки блока управления
			sostNew = 4;
			plataOut = false;

			// Control bit 3 is consumed the same way as bit 2, and cntManAlarm counts these manual
			// alarms.
			control &= 0xf7;
			tagControl.setInt(control);
			cntManAlarm++;
		}
		
		sost = sostNew;

		// This uses the new state, so MasterOut rises in the same cycle the unit enters running,
		// and only while an input group or the extra input holds.
		boolean masterOut = (sost == 1) && pInput;
		
		if(((control & 3) == 1 || (control & 3) == 3) && pInput) {	// Установить принудительно (до нормального состояния)
			masterOut = true;
		} 
		
		// In modes 2 and 3 the output channel is not driven.
		if(flags_mode < 2) {
			channelOut.tagValue.setBool(plataOut);
		}
		tagTrigRes.setBool 	(pTrig);
		tagAlarm.setBool	(sost == 4 || (sost == 5 && ((flags & FL_ALARM_ON_SUSPEND) > 0)));
		tagSost.setInt		(sost);
		tagPlata.setBool	(plataIn);
		tagCnt.setInt		(cnt);
		tagMasterOut.setBool(masterOut);
		tagInput.setBool	(pInput);
		tagInputExt.setBool	(inputOutExt);
		
		return true;
	}

	protected boolean linkChannels(int flags_mode) {
		boolean chnl_ok;
		
		// In modes 1 and 2, when both channels are classic, the input channel is kept on the
		// output channel's address.
		if((flags_mode == 1 || flags_mode == 2) && channelIn.classic && channelOut.classic &&
				channelIn.tagAddrNum.getInt() != channelOut.tagAddrNum.getInt()) {
			// Входной канал получает адрес выходного
			channelOut.tagAddrNum.copyValueTo(channelIn.tagAddrNum);
		}

		// Входной канал не нужен в режиме 3, выходной - в режимах 2 и 3
		chnl_ok = true;
		if(flags_mode != 3) {
			chnl_ok = chnl_ok && channelIn.isOk();
		}
		if(flags_mode < 2) {
			chnl_ok = chnl_ok && channelOut.isOk();
		}
		
		// After writing Sost 8 this returns false, and execute then skips all other outputs for
		// the cycle.
		if (!chnl_ok) {
			tagSost.setInt(8);
			return false;
		}
		
		return chnl_ok;
	}

	@Override
	public void saveState(Map<String, Integer> state) {
		super.saveState(state);
		// These key names must match the loadVar calls in loadState.
		saveVar(state, "oldControl"		, oldControl);
		saveVar(state, "cntManAlarm" 	, cntManAlarm);
		saveVar(state, "sost" 			, sost);
		saveVar(state, "cnt" 			, cnt);
	}

	@Override
	public void loadState(Map<String, Integer> state) {
		super.loadState(state);
		oldControl 	= loadVar(state, "oldControl"		, oldControl);
		cntManAlarm = loadVar(state, "cntManAlarm" 		, cntManAlarm);
		sost 		= loadVar(state, "sost" 			, sost);
		cnt 		= loadVar(state, "cnt" 				, cnt);
	}	
}
