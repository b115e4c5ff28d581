/*
 * TCP server module built on Netty. The config gives the port (default 30000) and an idle timeout
 * in seconds (default 60). prepareModule binds the port, and each accepted channel gets a pipeline
 * of idle detection, 2-byte length framing and a ServerHandler. Cycles do no work. closedown
 * closes clientChannels and the listener, then stops both event loop groups; reload runs closedown
 * followed by prepare.
 */
package zalrivio.jroboplc.plugin.jrbustcp;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;

import zalrivio.jroboplc.core.AbstractModule;
import zalrivio.jroboplc.core.api.Configuration;
import zalrivio.jroboplc.core.api.Plugin;

/**
 * TCP server of tag values; each frame travels behind a 2-byte length
 */
public class JrbustcpServerModule extends AbstractModule {

	/**
	 * The client session of a channel
	 */
	public static final AttributeKey<ServerSession> CHDATA = AttributeKey.valueOf("CHDATA");

	private int port;
	private int timeout;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private Channel serverChannel;
	/**
	 * Driven by the global executor, so the group does not depend on the module's event loops; a
	 * channel leaves the group when it closes.
	 */
	private final ChannelGroup clientChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

	public JrbustcpServerModule(Plugin plugin, String name) {
		super(plugin, name);
	}

	public ChannelGroup getClientChannels() {
		return clientChannels;
	}

	@Override
	public boolean loadModule(Object conf) {
		Configuration cm = env.getConfiguration();
		port = cm.get(conf, "port", 30000);
		timeout = cm.get(conf, "timeout", 60);
		return true;
	}

	@Override
	public boolean prepareModule() {
		// A single boss thread accepts connections, and the worker group, with its default thread
		// count, serves client traffic.
		bossGroup = new NioEventLoopGroup(1);
		workerGroup = new NioEventLoopGroup();
		try {
			// sync waits for the bind to finish, so a port that cannot be bound fails here and
			// lands in the catch.
			serverChannel = new ServerBootstrap()
					.group(bossGroup, workerGroup)
					.channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {
							// With all-idle set to timeout seconds, a channel that neither reads
							// nor writes for that long raises an idle event. The decoder strips
							// the 2-byte length and rejects frames above FRAME_SIZE_MAX, and the
							// prepender puts the length in front of each outgoing frame.
							ch.pipeline().addLast(
									new IdleStateHandler(0, 0, timeout),
									new LengthFieldBasedFrameDecoder(JrbustcpProtocol.FRAME_SIZE_MAX, 0, 2, 0, 2),
									new LengthFieldPrepender(2),
									new ServerHandler(JrbustcpServerModule.this));
						}
					})
					.bind(port).sync().channel();
			env.printInfo(logger, name, "Listening on port", String.valueOf(port));
			return true;
		} catch (Exception e) {
			env.printError(logger, e, name, "Port:", String.valueOf(port));
			// Releases the event loop groups already created when the bind fails.
			closedownModule();
			return false;
		}
	}

	@Override
	public boolean executeModule() {
		return true;
	}

	@Override
	public boolean closedownModule() {
		// Clients are closed and awaited first, then the listening channel, and only then are the
		// groups shut down.
		clientChannels.close().awaitUninterruptibly();
		if (serverChannel != null)
			serverChannel.close().awaitUninterruptibly();
		serverChannel = null;
		// Both groups are created together in prepareModule, so checking bossGroup covers
		// workerGroup too.
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
		return true;
	}

	@Override
	public String getInfo() {
		return "port=" + port + " clients=" + clientChannels.size();
	}

	@Override
	protected boolean reload() {
		// Rebinds the same port with the values loaded earlier.
		closedownModule();
		return prepareModule();
	}
}
