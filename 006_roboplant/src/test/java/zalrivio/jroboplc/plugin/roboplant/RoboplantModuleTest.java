/*
 * Drives the roboplant module through whole scenarios: each test writes a project, starts the
 * engine, sets tags, steps cycles by hand and asserts tag values, command replies and check
 * output. Devices link by address, an output sitting at addr*100+n, so K1.Start is 901 and
 * K1.Level 902.
 */
package zalrivio.jroboplc.plugin.roboplant;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import zalrivio.jroboplc.core.api.Tag;

class RoboplantModuleTest extends RoboTestBase {

	/**
	 * M1's Channel=5 names the tag io.5 through the io connector; M1.Input1 reads K1.Start and
	 * Q1.CntOn reads K1.Level.
	 */
	private static final String[] PROJECT = {
		dev("MASKA", 9, "K1", "Start=0", "Level=4"),
		dev("SQBA", 2, "Q1", "Output=0", "ValOn=3", "ValOff=5", "CntOn<902", "CntOff:1"),
		dev("MCHA", 1, "M1", "MasterOut=0", "Sost=0", "Alarm=0", "Plata=0", "Cnt=0", "TrigRes=0", "Control=0",
				"Blok=0", "TimeStart=2", "TimeStop=0", "Channel=5", "Input1<901")
	};

	@Test
	void projectLoadedLinkedAndRun() throws Exception {
		start(PROJECT);
		// 16 tags come from 2 outputs of K1, 3 of Q1 and 11 of M1; inputs make no tags.
		assertEquals("devices=3 tags=16 prj=p.xml", robo.getInfo());
		assertEquals(1, robo.getDevice(1).addr);
		assertNull(robo.getDevice(3));
		assertEquals("Level of K1", tag("robo.K1.Level").getDescr());
		cycles(1);
		assertEquals(1, get("Q1.Output"));
		set("K1.Level", 2);
		set("K1.Start", 1);
		cycles(1);
		assertEquals(0, get("Q1.Output"));
		assertEquals(2, get("M1.Sost"));
		// io.5 takes M1's command one cycle after Sost changes.
		assertEquals(0, get("io.5"));
		cycles(1);
		assertEquals(1, get("io.5"));
		cycles(2);
		assertEquals(1, get("M1.Sost"));
		assertEquals(1, get("M1.MasterOut"));
	}

	@Test
	void statesKeptAcrossRestart() throws Exception {
		// V1's Stop output sits at 403, which Z1's Stop input reads; execute runs one cycle before
		// K1.Start is set.
		start(PROJECT[0], PROJECT[1], PROJECT[2], dev("MASKA", 4, "V1", "Output=1", "Control=0", "Stop=0"),
				dev("ZCTA", 5, "Z1", "Sost=0", "Alarm=0", "StopFlow=0", "StopRout=0", "StepSize=1", "StepTime=0", "DlyAlarm=0",
						"DlyStopFlow=0", "DlyStopRout=0", "Code=1", "Enable=1", "Address0=4", "Mode0=17", "Start<901", "Stop<403")).execute();
		set("K1.Start", 1);
		cycles(4);
		te.run();
		te.command("exit", "Exit");
		te.close();
		// No devices are given, so the engine loads the p.xml already written and the states kept
		// in st.yml.
		start();
		assertEquals(1, get("K1.Start"));
		assertEquals(1, get("M1.Sost"));
		set("K1.Start", 0);
		cycles(1);
		assertEquals(3, get("M1.Sost"));
		assertEquals(1, get("Z1.Sost"));
		set("V1.Stop", 1);
		cycles(1);
		assertEquals(0, get("V1.Control"));
	}

	@Test
	void checkListsErrorsAndReloadKeepsState() throws Exception {
		start(dev("MASKA", 9, "K1", "Level=4"), dev("SQBA", 2, "Q1", "Output=0", "ValOn=3", "ValOff=5", "CntOn<950", "CntOff:1"),
				dev("MCHA", 1, "M1", "MasterOut=0", "Sost=0", "Alarm=0", "Plata=0", "Cnt=0", "TrigRes=0", "Control=0",
						"Blok=0", "TimeStart=2", "TimeStop=0", "Channel=77"));
		// CntOn<950 points at no output and io has no tag 77, so check lists both errors.
		assertEquals("MCHA.M1: channel Channel Out=77 channel Channel In=77\r\nSQBA.Q1: input CntOn RefAddr=950\r\n", robo.check());
		cycles(1);
		assertEquals(8, get("M1.Sost"));
		set("M1.Channel", 5);
		set("K1.Level", 7);
		cycles(1);
		assertEquals(0, get("M1.Sost"));
		Tag old = tag("robo.K1.Level");
		writeProject(PROJECT);
		te.run();
		te.command("reload robo", "Reload robo: done");
		// Reload creates new tags and marks the old ones Deleted, yet the value 7 carries over.
		assertEquals(Tag.Status.Deleted, old.getStatus());
		assertEquals(7, get("robo.K1.Level"));
		assertEquals("", robo.check());
		writeProject("<project><dev DevType=\"NONE\"/></project>");
		te.command("reload robo", "Reload robo: failed");
	}

	@Test
	void channelsRelinkAfterForeignReload() throws Exception {
		start(PROJECT);
		set("M1.Blok", 1);
		set("K1.Start", 1);
		cycles(2);
		assertEquals(1, get("io.5"));
		te.run();
		// The io reload recreates io.5, and check finding no errors shows robo linked its channel
		// to the new tag.
		te.command("reload io", "Reload io: done");
		te.command("check robo", "robo: no errors");
		te.close();
		// cycles calls execute directly, so it still runs after the engine is closed.
		cycles(1);
		assertEquals(1, get("io.5"));
	}
}
