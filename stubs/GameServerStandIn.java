import com.obvonor.gameserver.network.handler.Handler;
import com.obvonor.gameserver.network.handler.HandlerManager;
import com.obvonor.gameserver.network.netty.NettyServer;
import com.obvonor.gameserver.protocols.Messages;

import java.util.Arrays;

/**
 * Stand-in for a game's server, which is not part of this project: it starts the project's
 * NettyServer on 6003 and answers each App_ListGamesReq with an App_ListGamesResp that lists the
 * game names given as arguments.
 */
public class GameServerStandIn {

	static String[] games = {};

	@Handler(reqType = Messages.App_ListGamesReq.class)
	public static Messages.App_ListGamesResp handleApp_ListGamesReq(Messages.App_ListGamesReq req) {
		return Messages.App_ListGamesResp.newBuilder().addAllGames(Arrays.asList(games)).build();
	}

	public static void main(String[] args) throws Exception {
		games = args;
		HandlerManager.regist(GameServerStandIn.class);
		new NettyServer(6003).start();
		System.out.println("游戏服务器替身：" + Arrays.toString(games));
	}
}
