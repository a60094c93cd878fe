package net.brirevel.party.main;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.brirevel.party.command.Cmd;
import net.brirevel.party.command.Events;

/**
 * The plug-in class the proxy loads: registers /party and the listener.
 */
public class Main extends Plugin {

	public static String prefix = "§5Party §8» ";

	@Override
	public void onEnable() {
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new Cmd());
		new Events(this);
	}

}
