/*
 * Device type with no members of its own, so its behaviour is whatever Device provides.
 */
package zalrivio.jroboplc.plugin.roboplant;

public class DeviceMASKA extends Device {
}
