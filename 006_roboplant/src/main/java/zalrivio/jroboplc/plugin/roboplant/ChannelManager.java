package zalrivio.jroboplc.plugin.roboplant;

import java.util.ArrayList;
import java.util.List;

/**
 * Channels of a module, linked to I/O points through the plugin's ConnectManager
 */
public class ChannelManager {
	private final RoboplantModule module;
	private final List<Channel> channels = new ArrayList<>();

	public ChannelManager(RoboplantModule module) {
		this.module = module;
	}

	public void add(Channel channel) {
		channels.add(channel);
	}

	public void clear() {
		channels.clear();
	}

	private void link(Channel ch) {
		ch.addr = ch.tagAddrNum.getInt();
		ch.point = ((RoboplantPlugin) module.getPlugin()).getConnectManager().getPoint(module, ch.addr);
	}

	/**
	 * Relink the channels whose address changed and copy, first every In: point to value, then
	 * every Out: value to point
	 */
	public void execute() {
		for (Channel.Type type : Channel.Type.values())
			for (Channel ch : channels) {
				if (ch.type != type)
					continue;
				if (ch.addr != ch.tagAddrNum.getInt())
					link(ch);
				if (ch.isOk()) {
					if (ch.type == Channel.Type.In)
						ch.point.copyValueTo(ch.tagValue);
					else
						ch.tagValue.copyValueTo(ch.point);
				}
			}
	}

	/**
	 * Link again the channels that are not linked
	 */
	public void refreshErrorForeignChannels() {
		for (Channel ch : channels)
			if (!ch.isOk())
				link(ch);
	}
}
