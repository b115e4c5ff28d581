/*
 * Signals new alarms on a set of inputs. While Reset is above zero, each input's value is latched
 * into values and the output stays 0. Otherwise the output becomes 1 when any input is non-zero
 * but its latched value is 0. The latches are persisted under keys built from each input's tag
 * name.
 */
package zalrivio.jroboplc.plugin.roboplant;

import java.util.Map;

public class DeviceALM extends DeviceSimpleLogic {
	
	Input inpReset;
	int[] values;
	int inpAmount;

	
	@Override
	public void prepareTags(RefBool res) {
		super.prepareTags(res);
		inpReset = getInput("Reset", res);
		inpAmount = inpInput.size();
		values = new int[inpAmount];
	}

	@Override
	protected void resetState() {
		super.resetState();
		for( int i = 0; i < inpAmount; i++ ) {
			values[i] = 0;
		}
	}

	@Override
	public boolean execute() {
		if( inpAmount == 0 )
			return true;
		int output = 0;
		for( int i = 0; i < inpAmount; i++ ) {
			int value = inpInput.get(i).getInt();
			if( inpReset.getInt() > 0 ) {
				values[i] = value;
			} else {
				// Example: an input rising from 0 to 5 after the last reset gives output 1 until a
				// reset latches the 5. Once that input drops to 0 the latch clears, so its next
				// rise alarms again.
				if( value > 0 && values[i] == 0 )
					output = 1;
				if( value == 0 && values[i] > 0 )
					values[i] = 0;
			}
		}
		tagOutput.setInt(output);
		return true;
	}

	@Override
	public void saveState(Map<String, Integer> state) {
		super.saveState(state);
		for( int i = 0; i < inpAmount; i++ ) {
			String s = "$" + inpInput.get(i).tag.getName() + "_value";
			state.put(s, values[i]);
		}
	}

	@Override
	public void loadState(Map<String, Integer> state) {
		super.loadState(state);
		for( int i = 0; i < inpAmount; i++ ) {
			String s = "$" + inpInput.get(i).tag.getName() + "_value";
			if( state.containsKey(s) )
				values[i] = state.get(s);
		}
	}
	
}
