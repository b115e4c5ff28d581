/*
 * Monitors one measured value against the Low and High limits and drives a latched Output together
 * with Alarm and Sost. Each execute cycle takes the channel value, or DebugValue when it is not
 * 0xffff, and scales it by the Point tags. It then debounces the in-range result and builds a
 * 4-bit status from Trig-Res, flag bit 0, the out-of-range state and the output enable. Output is
 * then switched with an on-delay. The debounce and delay counters and the last accepted range
 * result are fields that carry over between cycles and are persisted by saveState and loadState.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.util.Map;

import zalrivio.jroboplc.core.api.Tag;

public class DeviceMDTA extends Device {
	
	// Inputs
	Input 			inpTrigRes;
	Input 			inpMchaSost;
	
	// Outputs
	Tag 			tagOutput;
	Tag 			tagSost;
	Tag 			tagCnt;
	Tag 			tagValue;
	
	Tag 			tagLow;
	Tag 			tagHigh;
	Tag 			tagBlok;
	Tag 			tagDlyDrebezg;
	Tag 			tagDlyStart;
	Tag 			tagDlyOutput;
	Channel 		channel;
	
	Tag 			tagFlags;
	Tag 			tagDebugValue;
	Tag 			tagPointV;
	Tag 			tagPointP;
	Tag 			tagPointV1;
	Tag 			tagPointP1;
	Tag 			tagPrimeval;
	Tag 			tagAlarm;
	
	int 			sost;
	/**
	 * Holds the last accepted in-range result; resetState sets it to true.
	 */
	boolean 		val_ok_old;
	int 			cntDrebezg;
	int 			cntStart;
	int 			cntOutput;

	@Override
	public void prepareTags(RefBool res) {
		inpTrigRes	= getInput ("TrigRes"		,res);
		inpMchaSost	= getInput ("MchaSost"		,res);
		
		tagOutput	= getOutputTag ("Output"		,res);
		tagSost 	= getOutputTag ("Sost"		,res);
		tagCnt		= getOutputTag ("Cnt"		,res);
		tagValue 	= getOutputTag ("Value"		,res);
		
		tagLow		= getOutputTag ("Low"		,res);
		tagHigh		= getOutputTag ("High"		,res);
		tagBlok 	= getOutputTag ("Blok"		,res);
		tagDlyDrebezg = getOutputTag ("DlyDrebezg"	,res);
		tagDlyStart = getOutputTag ("DlyStart"	,res);
		tagDlyOutput= getOutputTag ("DlyOutput"	,res);
		
		channel		= createChannel("Channel"		,Channel.Type.In	,res);
		tagFlags	= getOutputTag ("Flags"		,res);
		tagDebugValue= getOutputTag ("DebugValue"	,res);
		tagPointV	= getOutputTag ("PointV"		,res);
		tagPointP	= getOutputTag ("PointP"		,res);
		tagPointV1	= getOutputTag ("PointV1"	,res);
		tagPointP1	= getOutputTag ("PointP1"	,res);
		tagPrimeval = getOutputTag ("Primeval"	,res);
		tagAlarm 	= getOutputTag ("Alarm"		,res);
		
		if(res.value) {
			resetState();
		}
	}
	
	protected void resetState() {
		tagOutput.setInt(0);
		tagSost.setInt(0);
		tagCnt.setInt(0);
		tagValue.setInt(0);
		// The value 0xffff marks DebugValue as unused, so the channel value is taken instead.
		tagDebugValue.setInt(0xffff);
		tagPrimeval.setInt(0);
		tagAlarm.setInt(0);
		
		sost 		= 0;
		val_ok_old 	= true;
		cntDrebezg 	= 0;
		cntStart 	= 0;
		cntOutput 	= 0;
	}
	
	@Override
	public boolean execute() {
		boolean val_ok;
		boolean val_bad;
		boolean trr;
		boolean en_output = false;
		boolean new_output;
		boolean new_alarm;

		int flags 		= tagFlags.getInt();
		// This local variable is read from the Sost tag and shadows the field of the same name.
		int sost 		= tagSost.getInt();
		int output 		= tagOutput.getInt();

		if(!channel.isOk()) {
			// Sost 254 marks a channel fault, and no other output is updated this cycle.
			tagSost.setInt(254);
			return false;
		}

		int value 		= channel.tagValue.getInt();
		
		if(tagDebugValue.getInt() != 0xffff) {
			value = tagDebugValue.getInt();
		}
		
		if ((tagPointV.getInt() > 0) && (tagPointP.getInt() > 0) && (tagPointV.getInt() != tagPointP.getInt()) && 
				tagPointV1.getInt() == 0 && tagPointP1.getInt() == 0) {
			// Single-point scaling: for example, raw 500 with PointV 100 and PointP 1000 gives 50.
			value = (int) Math.round((float) value * tagPointV.getInt() / tagPointP.getDouble());
		} else if(tagPointV.getInt() > 0 || tagPointP.getInt() > 0 || tagPointV1.getInt() > 0 || tagPointP1.getInt() > 0) {
			float r = 0;
			// Two-point linear scaling through (PointP, PointV) and (PointP1, PointV1): for
			// example, the points (0,0) and (1000,100) map raw 500 to 50. Equal P values give 0.
			float r1 = (float) tagPointP1.getInt() - tagPointP.getInt();
			float r2 = (float) value - tagPointP.getInt();
			float r3 = (float) tagPointV1.getInt() - tagPointV.getInt();
			if(r1 != 0) {
				value = Math.round(r2/r1*r3 + tagPointV.getInt());
				if(r < 0) value = 0;
			} else {
				value = 0;
			}
		}

		// Если значение нормальное, то val_ok = True, если выше или ниже, то False
		val_ok = value >= tagLow.getInt() && value <= tagHigh.getInt();

		if(val_ok != val_ok_old) {
			// Flag bits 4-5 choose which direction of change is accepted immediately; a change
			// that is not accepted here is delayed below.
			int drebezg_mode = flags & 0x30;
			// Режим 00 - сразу на нормальное, с задержкой - на ненормальное
			// Режим 01 - сразу на ненормальное, с задержкой - на нормальное
			// Режим 11 - сразу в обе стороны
			// Режим 10 - с задержкой в обе стороны
			if(drebezg_mode == 0 && val_ok || drebezg_mode == 0x10 && val_ok_old || drebezg_mode == 0x30) {
				val_ok_old = val_ok;
			}
		}
		
		if(val_ok != val_ok_old) {
			// With DlyDrebezg 2, a new result is held back for two cycles and accepted on the
			// third. A return to the old result resets the counter.
			if(cntDrebezg < tagDlyDrebezg.getInt()) {
				// Значительно изменился, но задержка
				val_ok = val_ok_old;  // Не изменился
				cntDrebezg ++;
			} else {
				// Значительно и окончательно изменился
				val_ok_old = val_ok;
				cntDrebezg = 0;
			}
		} else {
			cntDrebezg = 0;
		}

		// Blok suppresses val_bad, but an out-of-range value still sets Sost 4 further down.
		val_bad = !(val_ok) && !(tagBlok.getBool());
		
		int mchasost_val = inpMchaSost.getInt();
		// Flag bits 1-2 tie the output enable to MchaSost: 2 needs state 1, 4 needs state 1 or 2,
		// and 0 and 6 always enable.
		int flags_b2b1 = flags & 0x0006;
		if(flags_b2b1 == 0) {
			en_output = true;
		} else if(flags_b2b1 == 0x0002) {
			en_output = mchasost_val == 1;
		} else if(flags_b2b1 == 0x0004) {
			en_output = mchasost_val == 1 || mchasost_val == 2;
		} else {
			en_output = true;
		}
		
		trr = inpTrigRes.getInt() > 0;
		if(!trr && (flags & 6) > 0 && (mchasost_val == 0 || mchasost_val == 7)) {
			trr = true;		// В этом случае при остановке МЧА реле Trig-RES будет сбрасываться
		}
		
		// Биты статуса: 3 - Trig-Res, 2 - бит 0 флагов, 1 - значение за пределами, 0 - выход разрешён
		int status = ((trr ? 1 : 0) << 3) + ((flags & 1) << 2) + ((val_bad ? 1 : 0) << 1) + (en_output ? 1 : 0);
		
		new_output = false;
		// An active output is dropped when Trig-Res is set (status 8-15), or when flag bit 0 is
		// clear and the value is not both bad and enabled (status 0-2). With flag bit 0 set, the
		// output stays latched until Trig-Res. Flag bit 6 blocks switching on.
		if(output > 0) {
			// Управление двигателем включено, надо выключить только при определенных условиях
			if((status >= 0 && status < 3) || (status > 7 && status < 16)) {
				// Безусловное выключение
				output = 0;
			}
		} else if((status == 3 || status == 7) && (flags & 64) == 0) {
			// Управление двигателем выключено, включиться может только в том случае, если значение ВН за пределами
			new_output = true;
		}
		
		if(((flags & 7) == 5) && !en_output) {
			// Специальное условие, действует всегда
			new_output = false;
		}
		
		if(new_output) {
			// При (flags & 15) = 13 и МЧА в состоянии 2 задержка пропускается
			if((flags & 15) == 13 && (mchasost_val == 2) && (output == 0)) {
				cntOutput = tagDlyOutput.getInt();
			}
			// The output turns on only after DlyOutput consecutive cycles of new_output, and any
			// break resets the count.
			if(cntOutput < tagDlyOutput.getInt()) {
				// Включение запрещено задержкой
				cntOutput++;
			} else {
				output = 1;
				cntOutput = 0;
			}
		} else {
			cntOutput = 0;
		}
		
		if(val_bad) {
			sost = output > 0 ? 3 : 1;
		} else {
			sost = output > 0 ? 2 : 0;
		}
		
		new_alarm = false;
		// Flag bit 7 disables the alarm, and bit 8 inverts it so the alarm is raised while the
		// value is in range.
		if(en_output && (flags & 128) == 0) {
			if((flags & 256) == 0) {
				new_alarm = val_bad;
			} else {
				new_alarm = !val_bad;
			}
		}
		
		tagAlarm.setBool(new_alarm);
		
		if(tagBlok.getBool() && !val_ok) {
			// Блокировка МПД в случае выхода значения за пределы
			sost = 4;
		}
		
		tagCnt.setInt		(cntDrebezg + cntOutput);
		tagOutput.setInt	(output);
		tagSost.setInt		(sost);
		tagValue.setInt		(value);
		// Primeval reports the raw channel value, taken before the debug override and the scaling.
		tagPrimeval.setInt 	(channel.tagValue.getInt());
		return true;
	}

	@Override
	public void saveState(Map<String, Integer> state) {
		super.saveState(state);
		// These keys are padded to equal width and must match the keys in loadState exactly.
		saveVar(state, "sost      ", sost);
		saveVar(state, "val_ok_old", val_ok_old);
		saveVar(state, "cntDrebezg", cntDrebezg);
		saveVar(state, "cntStart  ", cntStart);
		saveVar(state, "cntOutput ", cntOutput);
	}

	@Override
	public void loadState(Map<String, Integer> state) {
		super.loadState(state);
		sost 		= loadVar(state, "sost      ", sost);
		val_ok_old 	= loadVar(state, "val_ok_old", val_ok_old);
		cntDrebezg 	= loadVar(state, "cntDrebezg", cntDrebezg);
		cntStart 	= loadVar(state, "cntStart  ", cntStart);
		cntOutput 	= loadVar(state, "cntOutput ", cntOutput);
	}
}
