package zalrivio.jroboplc.plugin.roboplant;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import zalrivio.jroboplc.core.TestEngine;
import zalrivio.jroboplc.core.api.EnvironmentInst;
import zalrivio.jroboplc.core.api.Tag;

/**
 * A roboplant module with io points 1..9, built by the engine from a project file written here
 */
abstract class RoboTestBase {
	@TempDir
	Path dir;
	TestEngine te;
	RoboplantModule robo;

	/**
	 * Device of the project file; comps: "Name=value" an output at addr*100 + its number,
	 * "Name<refaddr" a connected input, "Name:value" an unconnected one
	 */
	static String dev(String type, int addr, String tagname, String... comps) {
		StringBuilder sb = new StringBuilder("<dev DevType=\"" + type + "\" Addr=\"" + addr + "\" TagName=\"" + tagname + "\">\n");
		int n = 0;
		for (String c : comps) {
			String[] p = c.split("[=<:]");
			if (c.contains("="))
				sb.append("<comp IsVar=\"1\" Name=\"" + p[0] + "\" Addr=\"" + (addr * 100 + ++n) + "\" Value=\"" + p[1] + "\" Descr=\"" + p[0] + " of " + tagname + "\"/>\n");
			else
				sb.append("<comp IsInp=\"1\" Name=\"" + p[0] + "\" " + (c.contains("<") ? "RefAddr" : "Value") + "=\"" + p[1] + "\"/>\n");
		}
		return sb.append("</dev>\n").toString();
	}

	void writeProject(String... devs) throws Exception {
		Files.writeString(dir.resolve("p.xml"), "<project>\n" + String.join("", devs) + "</project>\n");
	}

	/**
	 * Start the engine with the project, without running its cycle
	 */
	RoboplantModule start(String... devs) throws Exception {
		if (devs.length > 0)
			writeProject(devs);
		te = new TestEngine(dir, "period: 10\nstate: st.yml\nmodules:\n  io: {plugin: io, tags: [1, 2, 3, 4, 5, 6, 7, 8, 9]}\n"
				+ "  robo: {plugin: roboplant, project: p.xml, connectors: [none, io]}\n");
		te.engine.start();
		return robo = (RoboplantModule) EnvironmentInst.get().getModuleManager().getModule("robo");
	}

	@AfterEach
	void close() throws Exception {
		if (te != null)
			te.close();
	}

	Tag tag(String name) {
		return EnvironmentInst.get().getModuleManager().searchTag(name);
	}

	int get(String name) {
		return tag(name).getInt();
	}

	void set(String name, int value) {
		tag(name).setInt(value);
	}

	void cycles(int n) {
		for (int i = 0; i < n; i++)
			robo.execute();
	}
}
