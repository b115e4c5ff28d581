/*
 * Drives a multi-way gate. It picks one direction from the Dir inputs or from a command in the
 * Control tag, drives that direction's output channel and checks its sensor channel. prepareTags
 * must run first, binding the outputs by position and collecting Dir1, Dir2 and onward with their
 * channels. Each execute call selects the direction and steps curdirSost from 0 (set drives)
 * through 1 (release by Flags mode) to 2. It also times a missing sensor into an alarm, then
 * writes Sost, the main output and the packed Param bits.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zalrivio.jroboplc.core.api.Tag;

public class DeviceZDVT extends Device {
	
	/*
	 * Входы:
	 * Enable: разрешение
	 * Dir1..DirN: разрешения направлений
	 * 
	 * Выходы:
	 * 1: выход на затвор (Bool)
	 * 2: Sost (код состояния: номер направления, +128 при ошибке, 254 - ошибка канала)
	 * 3: Управление (биты 0-6 и 8-14 - номер направления, бит 7 - сброс)
	 * 4: Блокировка задвижки (0-нет, 1-да)
	 * 5: Признаки:
	 *    биты 0-1 - режим снятия выходного канала
	 *    бит 2 - выход зависит от датчика направления
	 *    бит 4 - сброс при длительном отсутствии датчика
	 *    бит 7 - активный уровень датчика
	 *    биты 8.. - инверсия датчика для каждого направления
	 * 6: Задержка на срабатывание
	 * 7: расчетный выходной битовый параметр: пары битов ChnlIn/ChnlOut для каждого направления
	 */
	
	Input inpEnable;
	/**
	 * Pairs one Dir input with its sensor (In) and drive (Out) channels; its index in dirs is the
	 * direction number minus 1.
	 */
	static class Direction {
		Input inp;
		Channel channelIn;
		Channel channelOut;
	}
	
	List<Direction> dirs = new ArrayList<Direction>();
	Tag tagOutput;
	Tag tagSost;
	Tag tagControl;
	Tag tagBlok;
	Tag tagFlags;
	Tag tagDelay;
	Tag tagParam;
	
	int sost;  // состояние узла. +128 для ошибки
	// текущее направление = curdirNum+1
	int curdirNum;  // current position number (255-none). прибавляем 1 для передаваемого в выходе кода
	int curdirSost; // 0-open, 1-wait close, 2-close 
	
	int delayCnt;
	
	int dirAmount;

	
	@Override
	public void prepareTags(RefBool res) {
		inpEnable = getInput("Enable", res);
		tagOutput = getOutputTag(0, res);
		tagSost = getOutputTag(1, res);
		tagControl = getOutputTag(2, res);
		tagBlok = getOutputTag(3, res);
		tagFlags = getOutputTag(4, res);
		tagDelay = getOutputTag(5, res);
		tagParam = getOutputTag(6, res);
		
		prepareDirections(res);
		
		if (res.value) {
			resetState();
		}
	}
	
	protected void prepareDirections(RefBool res) {
		dirs.clear();
		
		int i = 1;
		
		// Scanning stops at the first missing DirN, so Dir1, Dir2 and Dir4 yield two directions.
		while (true) {
			Input inp = getInput("Dir" + i);
			if (inp == null) {
				dirAmount = dirs.size();
				return;
			}
			Direction dir = new Direction();
			dir.inp = inp;
			dir.channelIn = createChannel("Chnl" + i + "In", Channel.Type.In, res);
			dir.channelOut = createChannel("Chnl" + i + "Out", Channel.Type.Out, res);
			dirs.add(dir);
			i ++;
		}

	}
	
	protected void resetState() {
		tagOutput.setInt(0);
		tagSost.setInt(0);
		sost = 0;
		curdirNum = 255;
		curdirSost = 0;
		delayCnt = 0;
	}
	
	
	@Override
	public boolean execute() {
		
		boolean dat_in = false;
		
		for (Direction dir : dirs) {
			// Any faulty channel aborts the cycle with code 0xfe before any state changes.
			if (!(dir.channelIn.isOk() && dir.channelOut.isOk())) {
				tagOutput.setInt(0);
				tagSost.setInt(0xfe);
				return false;
			}
		}
		
		int flags = tagFlags.getInt();
		int control = tagControl.getInt();
		int blok = tagBlok.getInt();
		boolean en = inpEnable.getInt() > 0;
		
		
		
		
		int first_inp = -1, i = 0;
		while ((i < dirAmount) && (first_inp == -1)) {
			if (dirs.get(i).inp.getInt() > 0)
				first_inp = i;
			else 
				i++;
		}
		
		
		// приоритет у младшего байта управления
		int ctrl = control&0x7f;
		// A high-byte command is used only when the low byte is 0, and it also forces enable and
		// replaces the first active input.
		if (ctrl == 0) {
			ctrl = (control>>8)&0x7f;
			if (ctrl > 0) {
				first_inp = ctrl-1;
				en = true;
			}
		}
		
		// заданное направление
		int dr = (ctrl&0x7f) - 1;
		
		// With no command, the current direction is kept while its own input is on; otherwise the
		// lowest active input is taken. -1 or any out-of-range value becomes 255, meaning no
		// direction.
		if ((dr == -1) && en) {
			if ((curdirNum < dirAmount) && (dirs.get(curdirNum).inp.getInt() > 0))
				dr = curdirNum;
			if (dr == -1) dr = first_inp;
		}
		
		if ((dr >= dirAmount) || (dr == -1)) dr = 255;
		
		if (dr != 255) {
			// Choosing a new direction restarts the drive sequence, while no direction clears
			// every drive channel.
			if (dr != curdirNum) curdirSost = 0;
		} else {
			curdirSost = 2;
			for (i=0; i< dirAmount; i++) dirs.get(i).channelOut.tagValue.setInt(0);
		}
		curdirNum = dr;
		
		// in
		if (tagBlok.getBool()) {
			// A blocked gate counts its sensor as confirmed.
			dat_in = true;
		} else if (curdirNum < dirAmount) {
			dat_in = getDataDirChnlIn(curdirNum, flags) > 0;
		}
		
		// Reset bit 0x80 restarts the drive sequence and is cleared in the tag, so it acts once.
		if ((control&0x80) > 0) {
			dat_in = false;
			curdirSost = 0;
			control &= 0xff7f;
			tagControl.setInt(control);
		}
		
		// out
		if (curdirSost == 0) {
			delayCnt = 0;
			for (i=0; i< dirAmount; i++) {
				// Only the chosen direction is driven, and only while its sensor is unconfirmed,
				// the gate is blocked, or release mode 2 holds the drive.
				dirs.get(i).channelOut.tagValue.setBool(
						(i==curdirNum) && ((!dat_in) || (blok > 0) || ((flags&3)==2)));
			}
			curdirSost=1;
		} else if (curdirSost == 1) {
			int flgs = flags&3;
			// Release mode 0 drops the drive on the next cycle and mode 1 drops it once the sensor
			// confirms; other modes keep it.
			if ((flgs == 0) || ((flgs == 1) && dat_in)) {
				if (curdirNum < dirAmount) 
					dirs.get(curdirNum).channelOut.tagValue.setInt(0);
				curdirSost=2;
			}
		} else if (curdirSost == 2) {
		}
		
		// state
		dr = -1;
		int dr_kolvo = 0;
		// Counts active sensors and finds the lowest one; two or more active set the error bit
		// below.
		for (i = 0; i< dirAmount; i++) if (getDataDirChnlIn(i, flags) > 0) dr_kolvo ++;
		for (i = 0; i< dirAmount && dr == -1; i++) 
			if (getDataDirChnlIn(i, flags) > 0) dr = i;
		int sst = dr + 1;
		
		if (blok > 0) {
			// When blocked, the reported number is the command or the current direction; with no
			// direction, curdirNum+1 is 256, which the 0x7f mask turns into 0.
			if (ctrl > 0) sst = ctrl; else sst = curdirNum + 1;
		}
		
		boolean alm = false;
		// With Delay 5 and delayCnt starting at 0, the alarm starts on the 6th cycle without the
		// sensor. With flag 0x10 the reset bit is set on the 12th cycle, which restarts the
		// sequence on the next one.
		if (curdirNum != 255 && !dat_in) {
			if (delayCnt < tagDelay.getInt()) { 
				delayCnt++;
			} else {
				alm = true;
				if ((flags&0x10)>0) {
					if (delayCnt++ > tagDelay.getInt()*2) {
						control |= 0x80;
						tagControl.setInt(control);
					}
				}
			}
		} else {
			delayCnt=0;
		}
		
		sost = alm ? (curdirNum+1) | 0x80 : sst&0x7f;
		if (dr_kolvo > 1) sost |= 0x80;
		
		tagSost.setInt(sost);
		// Needs an active Dir input or a high-byte command, plus enable; with flag 4 the sensor
		// must also confirm.
		tagOutput.setBool( (first_inp >= 0) && ((flags&4) > 0 ? en && dat_in : en));

		// param
		int param = 0;
		// Packs two bits per direction with the first direction highest: direction 1 with sensor
		// on and drive off, and direction 2 with sensor off and drive on, give 0b1001 = 9.
		for (i = 0; i < dirAmount; i++) {
			param <<= 1;
			param |= getDataDirChnlIn(i, flags);
			param <<= 1;
			param |= dirs.get(i).channelOut.tagValue.getInt();
		}
		tagParam.setInt(param);
		
		return true;
	}
	
	protected int getDataDirChnlIn(int dirnum, int flags) {
		// Returns 1 when the raw sensor equals the active level in Flags bit 7, and Flags bit
		// 8+dirnum inverts this per direction.
		if ( ((flags>>(dirnum+8))&1) > 0) {
			// invert
			return 1 - (dirs.get(dirnum).channelIn.tagValue.getBool() == ((flags&0x80) > 0) ? 1 : 0);
		} else return dirs.get(dirnum).channelIn.tagValue.getBool() == ((flags&0x80) > 0) ? 1 : 0;
	}
	
	@Override
	public void saveState(Map <String, Integer> state) {
		super.saveState(state);
		saveVar(state, "sost", sost);
		saveVar(state, "curdirNum", curdirNum);
		saveVar(state, "curdirSost", curdirSost);
		saveVar(state, "delayCnt", delayCnt);
	}
	

	@Override
	public void loadState(Map <String, Integer> state) {
		super.loadState(state);
		sost = loadVar(state, "sost", sost);
		curdirNum = loadVar(state, "curdirNum", curdirNum);
		curdirSost = loadVar(state, "curdirSost", curdirSost);
		delayCnt = loadVar(state, "delayCnt", delayCnt);
	}	
	
}
