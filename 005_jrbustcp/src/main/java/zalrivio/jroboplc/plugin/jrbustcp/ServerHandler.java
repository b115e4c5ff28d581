/*
 * Ties each accepted connection to its own ServerSession. While the environment is running, a new
 * channel is added to the module's client channel set and gets a session stored in the CHDATA
 * attribute; otherwise it is closed at once. Incoming buffers go to that session and are released
 * here. Idle events and exceptions close the channel, and closing then runs channelInactive.
 */
package zalrivio.jroboplc.plugin.jrbustcp;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalrivio.jroboplc.core.api.Environment;
import zalrivio.jroboplc.core.api.EnvironmentInst;

public class ServerHandler extends ChannelInboundHandlerAdapter {
    private final Logger logger = LoggerFactory.getLogger(ServerHandler.class);

    private Environment env;
    private final JrbustcpServerModule module;

    public ServerHandler(JrbustcpServerModule module) {
        this.module = module;
        env = EnvironmentInst.get();
    }

    private String getAddress(ChannelHandlerContext ctx) {
        return ctx.channel().remoteAddress().toString();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        if(env.isRunning()) {
            env.printInfo(logger, module.getName(), "Connected: ", getAddress(ctx));
            module.getClientChannels().add(ctx.channel());

            ServerSession session = new ServerSession(module);
            // The session is attached before onConnected, so later channelRead and channelInactive
            // calls on this channel can find it.
            ctx.channel().attr(JrbustcpServerModule.CHDATA).set(session);
            session.onConnected(ctx.channel());
        } else {
            // A rejected channel gets no session, so channelInactive finds null for it.
            env.printInfo(logger, module.getName(), "Rejected: ", getAddress(ctx));
            ctx.channel().close();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // rejected channels have no session
        ServerSession session = ctx.channel().attr(JrbustcpServerModule.CHDATA).get();
        if(session != null)
            session.onDisconnected(ctx.channel());
        env.printInfo(logger, module.getName(), "Disconnected: ", getAddress(ctx));
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf buf = (ByteBuf) msg;
        try {
            // The buffer is handed to the session and not passed further down the pipeline, so
            // this handler must free it.
            ctx.channel().attr(JrbustcpServerModule.CHDATA).get().onMessageReceived(ctx.channel(), buf);
        } finally {
            // The release sits in finally, so the buffer is freed even when onMessageReceived
            // throws.
            buf.release();
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Only idle events close the channel; any other user event is ignored.
        if(evt instanceof IdleStateEvent) {
            env.printInfo(logger, module.getName(), "Close inactive channel: ", getAddress(ctx));
            ctx.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        env.printError(logger, cause, module.getName(), getAddress(ctx));
        // Closing after logging ends the session through channelInactive.
        ctx.close();
    }
}
