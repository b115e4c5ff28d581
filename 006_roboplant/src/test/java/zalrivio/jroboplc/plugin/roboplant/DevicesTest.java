/*
 * Runs each device type for a few cycles in the small engine that RoboTestBase builds, and checks
 * its outputs cycle by cycle. An input written Name<901 reads K1's first output, 902 its second
 * and so on, which lets the test play operator by setting K1's values. The io.N tags are the I/O
 * points that device channels address by number.
 */
package zalrivio.jroboplc.plugin.roboplant;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Each device type's rules, with operator values in K1 (outputs 901...)
 */
class DevicesTest extends RoboTestBase {

	/**
	 * Sets the input to each value in turn and runs one cycle after each; result i is the tag's
	 * value after value i.
	 */
	private int[] steps(String tag, String input, int... values) {
		int[] res = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			set(input, values[i]);
			cycles(1);
			res[i] = get(tag);
		}
		return res;
	}

	@Test
	void alm() throws Exception {
		start(dev("MASKA", 9, "K1", "A=0", "B=0", "R=0"), dev("ALM", 2, "A1", "Output=0", "Input1<901", "Input2<902", "Reset<903"));
		// A rising Input1 sets Output, and Reset clears it. Output then stays 0 while A is still
		// 1, so only a new rise (B here, or A after falling back to 0) sets it again.
		assertArrayEquals(new int[] {0, 1}, steps("A1.Output", "K1.A", 0, 1));
		assertArrayEquals(new int[] {0, 0}, steps("A1.Output", "K1.R", 1, 0));
		assertArrayEquals(new int[] {1, 1}, steps("A1.Output", "K1.B", 1, 1));
		assertArrayEquals(new int[] {0, 0}, steps("A1.Output", "K1.R", 1, 0));
		assertArrayEquals(new int[] {0, 1}, steps("A1.Output", "K1.A", 0, 1));
	}

	@Test
	void dcd() throws Exception {
		// With V=2, outputs 0 to 2 are 1 and output 3 is 0. V=0 then clears Output1, and V=3 sets
		// it again.
		start(dev("MASKA", 9, "K1", "V=2"), dev("DCD", 2, "D1", "Output0=0", "Output1=0", "Output2=0", "Output3=0", "Input<901"));
		cycles(1);
		assertArrayEquals(new int[] {1, 1, 1, 0}, new int[] {get("D1.Output0"), get("D1.Output1"), get("D1.Output2"), get("D1.Output3")});
		assertArrayEquals(new int[] {0, 1}, steps("D1.Output1", "K1.V", 0, 3));
	}

	@Test
	void diffa() throws Exception {
		start(dev("MASKA", 9, "K1", "V=40"), dev("DIFFA", 2, "R1", "OutVal=0", "InpVal=0", "InpSet=50", "CycleTime=1",
				"DlyStart=1", "Gain=20", "maxOutVal=0", "Enable=1", "InpVal<901", "SetVal:0"));
		// With InpVal 40 below InpSet 50, OutVal starts at 50 and grows by 2 each cycle. maxOutVal
		// 55 caps it, and with Enable 0 it reads 50. After re-enabling with InpSet 20, OutVal goes
		// 20 then 16.
		assertArrayEquals(new int[] {50, 52, 54}, steps("R1.OutVal", "K1.V", 40, 40, 40));
		assertEquals(40, get("R1.InpVal"));
		set("R1.maxOutVal", 55);
		assertArrayEquals(new int[] {55, 55}, steps("R1.OutVal", "K1.V", 40, 40));
		set("R1.Enable", 0);
		assertArrayEquals(new int[] {50}, steps("R1.OutVal", "K1.V", 40));
		set("R1.Enable", 1);
		assertArrayEquals(new int[] {20, 16}, steps("R1.OutVal", "R1.InpSet", 20, 20));
	}

	@Test
	void mcha() throws Exception {
		start(dev("MASKA", 9, "K1", "S=0", "U=0"), dev("MCHA", 1, "M1", "MasterOut=0", "Sost=0", "Alarm=0", "Plata=0", "Cnt=0",
				"TrigRes=0", "Control=0", "Blok=0", "TimeStart=2", "TimeStop=2", "Channel=5", "Input1<901", "Suspend<902"));
		// S=1 shows Sost 2 for the TimeStart=2 cycles, then 1 with MasterOut on. Suspend shows 5
		// and, when released, restarts through 2. S=0 shows 3 for the TimeStop=2 cycles and 7 for
		// two more before 0.
		assertArrayEquals(new int[] {2, 2, 1}, steps("M1.Sost", "K1.S", 1, 1, 1));
		assertEquals(1, get("M1.MasterOut"));
		assertArrayEquals(new int[] {5, 2, 2, 1}, steps("M1.Sost", "K1.U", 1, 0, 0, 0));
		assertArrayEquals(new int[] {3, 3, 7, 7, 0}, steps("M1.Sost", "K1.S", 0, 0, 0, 0, 0));
		assertArrayEquals(new int[] {2, 2, 1}, steps("M1.Sost", "K1.S", 1, 1, 1));
		// the plant reports the motor stopped
		assertArrayEquals(new int[] {4}, steps("M1.Sost", "io.5", 0));
		assertEquals(1, get("M1.Alarm"));
		assertEquals(0, get("M1.MasterOut"));
		cycles(1);
		assertEquals(0, get("io.5"));
		set("M1.Control", 4);
		cycles(1);
		assertEquals(1, get("M1.TrigRes"));
		assertEquals(0, get("M1.Control"));
		assertEquals(0, get("M1.Sost"));
		set("M1.Channel", 50);
		cycles(1);
		assertEquals(8, get("M1.Sost"));
	}

	@Test
	void mchb() throws Exception {
		start(dev("MASKA", 9, "K1", "S=0", "Z=0", "U=0"), dev("MCHB", 1, "M1", "MasterOut=0", "Sost=0", "Alarm=0", "Plata=0",
				"Cnt=0", "TrigRes=0", "Control=0", "Blok=0", "TimeStart=2", "TimeStop=0", "Channel1=5", "Channel2=6",
				"Flags=128", "Input=0", "InputExt=0", "Input1<901", "TrigRes<902", "Suspend<903"));
		// Without io.6 at 1, the start ends after TimeStart in Sost 4 with Alarm set, and a rising
		// TrigRes clears Sost to 0.
		assertArrayEquals(new int[] {2, 2, 4}, steps("M1.Sost", "K1.S", 1, 1, 1));
		assertEquals(1, get("M1.Alarm"));
		assertArrayEquals(new int[] {4, 0}, steps("M1.Sost", "K1.Z", 0, 1));
		set("K1.Z", 0);
		set("io.6", 1);
		// With io.6 at 1 the start reaches Sost 1, and MasterOut appears on io.5 through Channel1.
		assertArrayEquals(new int[] {2, 2, 1}, steps("M1.Sost", "K1.S", 1, 1, 1));
		assertEquals(1, get("M1.MasterOut"));
		assertEquals(1, get("io.5"));
		assertArrayEquals(new int[] {5, 2}, steps("M1.Sost", "K1.U", 1, 0));
		set("M1.Control", 8);
		cycles(1);
		assertEquals(4, get("M1.Sost"));
		assertEquals(0, get("M1.Control"));
		set("M1.Flags", 128 + 2);
		// With Flags 130, Sost reads 1 while io.6 is 1 and 0 once it drops.
		assertArrayEquals(new int[] {1, 0}, steps("M1.Sost", "io.6", 1, 0));
	}

	@Test
	void mdta() throws Exception {
		start(dev("MASKA", 9, "K1", "T=0", "M=0"), dev("MDTA", 2, "T1", "Output=0", "Sost=0", "Cnt=0", "Value=0", "Low=10",
				"High=100", "Blok=0", "DlyDrebezg=0", "DlyStart=0", "DlyOutput=0", "Channel=5", "Flags=0", "DebugValue=0",
				"PointV=100", "PointP=1000", "PointV1=0", "PointP1=0", "Primeval=0", "Alarm=0", "TrigRes<901", "MchaSost<902"));
		// Value is io.5 scaled by PointV over PointP, e.g. 500 * 100 / 1000 = 50 and 2000 gives
		// 200; Primeval keeps the raw 500.
		assertArrayEquals(new int[] {50, 200, 50}, steps("T1.Value", "io.5", 500, 2000, 500));
		assertEquals(500, get("T1.Primeval"));
		// A Value of 200, above High=100, shows Sost 3 and Alarm 1, and both fall back to 0 with
		// it.
		assertArrayEquals(new int[] {0, 3, 0}, steps("T1.Sost", "io.5", 500, 2000, 500));
		assertArrayEquals(new int[] {0, 1, 0}, steps("T1.Alarm", "io.5", 500, 2000, 500));
		set("T1.DlyDrebezg", 2);
		// DlyDrebezg=2 holds Sost at 0 for two cycles before it shows 3.
		assertArrayEquals(new int[] {0, 0, 3}, steps("T1.Sost", "io.5", 2000, 2000, 2000));
		set("T1.DebugValue", 300);
		set("T1.PointV", 0);
		set("T1.PointP", 200);
		set("T1.PointV1", 100);
		set("T1.PointP1", 1000);
		// With DebugValue set and the two-point scale, Value reads 13 although io.5 is 0.
		assertArrayEquals(new int[] {13}, steps("T1.Value", "io.5", 0));
		set("T1.Channel", 99);
		cycles(1);
		// Channel 99 addresses no io tag, and Sost becomes 254.
		assertEquals(254, get("T1.Sost"));
	}

	@Test
	void seqc() throws Exception {
		String k1 = dev("MASKA", 9, "K1", "S=0", "P=0"), m1 = dev("MCHB", 1, "M1", "MasterOut=0", "Sost=0", "Alarm=0", "Plata=0",
				"Cnt=0", "TrigRes=0", "Control=0", "Blok=0", "TimeStart=0", "TimeStop=0", "Channel1=5", "Channel2=6", "Flags=131",
				"Input=0", "InputExt=0");
		start(k1, m1, dev("SEQC", 3, "S1", "Sost=0", "Current=0", "Alarm=0", "Code=1", "Check=0", "Flags=0",
				"Address0=1", "Delays0=0", "ModeFlags0=0", "Address1=65535", "Delays1=0", "ModeFlags1=0", "Start<901", "Stop<902", "StopEmrg:0", "StopFlow:0"));
		set("S1.Code", 1);
		// Start shows Sost 1, 1, 2. SEQC writes 16 to the Control of M1 at Address0=1, M1 turns
		// MasterOut on, and Current ends at 0xffff, the value held in Address1.
		assertArrayEquals(new int[] {1, 1, 2}, steps("S1.Sost", "K1.S", 1, 1, 1));
		assertEquals(16, get("M1.Control"));
		assertEquals(1, get("M1.MasterOut"));
		assertEquals(0xffff, get("S1.Current"));
		// Stop shows 3 then 0 and clears M1.Control; MasterOut falls one cycle later.
		assertArrayEquals(new int[] {3, 0}, steps("S1.Sost", "K1.P", 1, 1));
		assertEquals(0, get("M1.Control"));
		cycles(1);
		assertEquals(0, get("M1.MasterOut"));

		// a list whose Address slots are all filled ends after its last item
		te.close();
		start(k1, m1, dev("SEQC", 3, "S1", "Sost=0", "Current=0", "Alarm=0", "Code=1", "Check=0", "Flags=0",
				"Address0=1", "Delays0=0", "ModeFlags0=0", "Start<901", "Stop<902", "StopEmrg:0", "StopFlow:0"));
		set("S1.Code", 1);
		assertArrayEquals(new int[] {1, 1, 2, 2}, steps("S1.Sost", "K1.S", 1, 1, 1, 1));
		set("M1.Control", 0);
		assertArrayEquals(new int[] {1, 1, 2}, steps("S1.Sost", "K1.S", 1, 1, 1));
		assertEquals(16, get("M1.Control"));
	}

	@Test
	void sqba() throws Exception {
		start(dev("MASKA", 9, "K1", "On=3", "Off=4"), dev("SQBA", 2, "Q1", "Output=0", "ValOn=3", "ValOff=5", "CntOn<901", "CntOff<902"));
		// Output drops when CntOff reaches ValOff=5 and returns below it. CntOn falling to 0 keeps
		// it at 1, while setting ValOn to 0 clears it.
		assertArrayEquals(new int[] {1, 0, 1}, steps("Q1.Output", "K1.Off", 4, 5, 4));
		assertArrayEquals(new int[] {1, 1}, steps("Q1.Output", "K1.On", 0, 0));
		set("Q1.ValOn", 0);
		cycles(1);
		assertEquals(0, get("Q1.Output"));
	}

	@Test
	void zctaDrivesZdvt() throws Exception {
		start(dev("MASKA", 9, "K1", "S=0", "P=0"), dev("ZCTA", 10, "Z1", "Sost=0", "Alarm=0", "StopFlow=0", "StopRout=0",
				"StepSize=1", "StepTime=0", "DlyAlarm=0", "DlyStopFlow=0", "DlyStopRout=0", "Code=1", "Enable=1",
				"Address0=11", "Mode0=289", "Start<901", "Stop<902"), dev("ZDVT", 11, "G1", "Output=0", "Sost=0", "Control=0",
				"Blok=0", "Flags=128", "Delay=1", "Param=0", "Chnl1In=5", "Chnl1Out=6", "Enable:0", "Dir1:0"));
		// Before any start, Z1 holds StopFlow at 1.
		cycles(1);
		assertEquals(1, get("Z1.StopFlow"));
		// Starting Z1 writes 0x100 to the Control of the ZDVT at Address0=11. G1 turns Output on,
		// drives io.6 through Chnl1Out and shows Sost 0x81 while io.5 is still 0.
		assertArrayEquals(new int[] {2, 1}, steps("Z1.Sost", "K1.S", 1, 1));
		assertEquals(0x100, get("G1.Control"));
		assertEquals(1, get("G1.Output"));
		assertEquals(1, get("io.6"));
		assertEquals(0x81, get("G1.Sost"));
		// io.5 at 1 on Chnl1In turns G1.Sost to 1 and Param to 2, and Z1 drops StopFlow.
		assertArrayEquals(new int[] {1, 1}, steps("G1.Sost", "io.5", 1, 1));
		assertEquals(2, get("G1.Param"));
		assertEquals(0, get("Z1.StopFlow"));
		set("io.5", 0);
		set("G1.Blok", 1);
		cycles(1);
		// With Blok 1, G1.Sost stays 1 although io.5 went to 0.
		assertEquals(1, get("G1.Sost"));
		set("K1.S", 0);
		// Stop returns Z1 to 0 and clears G1.Control.
		assertArrayEquals(new int[] {0}, steps("Z1.Sost", "K1.P", 1));
		assertEquals(0, get("G1.Control"));
		set("Z1.Address0", 50);
		set("K1.P", 0);
		// Address0 50 names no device, so a new start shows 2 and then stays at 3.
		assertArrayEquals(new int[] {2, 3, 3}, steps("Z1.Sost", "K1.S", 1, 1, 1));
	}
}
