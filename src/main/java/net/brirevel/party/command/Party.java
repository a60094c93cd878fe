/*
 * Holds all party state in static collections shared by the command and the listener, and carries
 * out each party action on them. partyführer lists leader names, inparty maps a member's name to
 * its leader's name, and invite and invitetime map an invited player's name to the inviting leader
 * and to the invite time in milliseconds. Creating a party and accepting an invite each check both
 * partyführer and inparty first, and an invite is refused to anyone already in either, so nobody
 * ends up as both leader and member. Members are found by scanning online players for an inparty
 * entry that names the leader, so offline members are not listed, counted or messaged.
 */
package net.brirevel.party.command;

import java.util.ArrayList;
import java.util.HashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.brirevel.party.main.Main;

public class Party {

	/**
	 * Names of party leaders; a leader has no entry in inparty.
	 */
	public static ArrayList<String> partyführer = new ArrayList<String>();
	public static HashMap<String, String> inparty = new HashMap<String, String>();
	/**
	 * Invite time in milliseconds since the epoch, keyed by the invited player's name; accept
	 * reads it to apply the 60-second limit.
	 */
	public static HashMap<String, Long> invitetime = new HashMap<String, Long>();
	public static HashMap<String, String> invite = new HashMap<String, String>();

	/**
	 * Copied once when the class loads; it is the first part of each member line that List builds.
	 */
	static String pr = Main.prefix;

	/**
	 * Creates a party led by p, refusing if p is already a member or a leader.
	 */
	public static void neueParty(ProxiedPlayer p) {
		if (inparty.containsKey(p.getName())) {
			p.sendMessage(Main.prefix + "§cDu bist bereits in einer Party!");
			return;
		}
		if (partyführer.contains(p.getName())) {
			p.sendMessage(Main.prefix + "§cDu bist bereits in einer Party!");
			return;
		}
		partyführer.add(p.getName());
		p.sendMessage(Main.prefix + "§aDie Party wurde erfolgreich erstellt!");
	}

	/**
	 * A leader sees itself as owner and then each online member with its current server; a member
	 * sees the owner and each online member of the same leader, itself included.
	 */
	public static void List(ProxiedPlayer p) {
		if (partyführer.contains(p.getName())) {
			p.sendMessage(
					Main.prefix + "§7§m-----------------§r §5Party-Liste §7§m-----------------");
			p.sendMessage(Main.prefix + "§2Partyowner: §f" + p.getDisplayName());
			p.sendMessage(Main.prefix + "§aPartymitglieder: §f");
			for (ProxiedPlayer y : ProxyServer
					.getInstance().getPlayers()) {
				if (inparty.containsKey(y.getName())
						&& inparty.get(y.getName()) == p.getName()) {
					p.sendMessage(new ComponentBuilder(pr).append(y.getDisplayName())
							.color(ChatColor.AQUA)
							.append(y.getServer().getInfo().getName())
							.color(ChatColor.YELLOW).create());
				}
			}
		}
		if (inparty.containsKey(p.getName())) {
			try {
				p.sendMessage(
						Main.prefix + "§7§m-----------------§r §5Party-Liste §7§m-----------------");
				p.sendMessage(Main.prefix + "§2Partyowner: §f"
						+ ProxyServer.getInstance().getPlayer(inparty.get(p.getName())).getDisplayName());
			} catch (NullPointerException e) {
			}
			for (ProxiedPlayer y : ProxyServer
					.getInstance().getPlayers()) {
				if (inparty.containsKey(y.getName())
						&& inparty.get(y.getName()) == inparty.get(p.getName())) {
					p.sendMessage(new ComponentBuilder(pr).append(y.getDisplayName()).color(ChatColor.YELLOW).append(y.getServer().getInfo().getName())
							.color(ChatColor.YELLOW).create());
				}
			}
		}
		// The reply is sent only when p is neither leader nor member.
		if ((!inparty.containsKey(p.getName())) && (!partyführer.contains(p.getName()))) {
			p.sendMessage(Main.prefix + "§cDu bist nicht in einer Party!");
		}
	}

	/**
	 * When a member leaves, the notice goes to the leader and the members before the entry is
	 * removed, so the leaver also sees it. When a leader leaves, the whole party is deleted: its
	 * members, online or not, are removed from inparty, and its pending invites are dropped.
	 */
	public static void leave(ProxiedPlayer p) {
		if (inparty.containsKey(p.getName())) {
			p.sendMessage(Main.prefix + "§2Du hast die Party verlassen!");
			for (ProxiedPlayer x : ProxyServer
					.getInstance().getPlayers()) {
				if (inparty.get(x.getName()) == inparty.get(p.getName())
						|| x.getName().equals(inparty.get(p.getName()))) {
					x.sendMessage(Main.prefix + "§cDer Spieler §f" + p.getDisplayName()
							+ " §chat die Party verlassen!");
				}
			}
			inparty.remove(p.getName());
		} else if (partyführer.contains(p.getName())) {
			p.sendMessage(Main.prefix + "§cDie Party wurde gelöscht!");
			partyführer.remove(p.getName());
			for (ProxiedPlayer x : ProxyServer
					.getInstance().getPlayers()) {
				if ((inparty.containsKey(x.getName()))
						&& (inparty.get(x.getName()) == p.getName())) {
					x.sendMessage(Main.prefix + "§cDie Party wurde aufgelöst!");
				}
			}
			inparty.values().removeIf(p.getName()::equals);
			invite.values().removeIf(p.getName()::equals);
		} else if ((!inparty.containsKey(p.getName())) && (!partyführer.contains(p.getName()))) {
			p.sendMessage(Main.prefix + "§cDu bist nicht in einer Party!");
		}
	}

	public static void chat(ProxiedPlayer p, String text) {
		// Turns & codes into colour codes, so "&aHi" arrives green.
		text = ChatColor.translateAlternateColorCodes('&', text);
		// A leader's message carries the "A" marker and goes to the leader and to each online
		// member.
		if (partyführer.contains(p.getName())) {
			p.sendMessage(Main.prefix + "§6A §7| §f" + p.getDisplayName() + " §8» §7" + text);
			for (ProxiedPlayer x : ProxyServer
					.getInstance().getPlayers()) {
				if (inparty.containsKey(x.getName()) && inparty.get(x.getName()) == p.getName()) {
					x.sendMessage(Main.prefix + "§6A §7| §f" + p.getDisplayName() + " §8» §7"
							+ text);
				}
			}
		}
		// A member's message goes to the leader and to each online member with the same leader,
		// the sender included.
		if (inparty.containsKey(p.getName())) {
			ProxyServer.getInstance().getPlayer(inparty.get(p.getName()))
					.sendMessage(Main.prefix + "§f" + p.getDisplayName() + " §8» §7" + text);
			for (ProxiedPlayer x : ProxyServer
					.getInstance().getPlayers()) {
				if (inparty.containsKey(x.getName())
						&& inparty.get(x.getName()) == inparty.get(p.getName())) {
					x.sendMessage(Main.prefix + "§f" + p.getDisplayName() + " §8» §7" + text);
				}
			}
		}
		if ((!inparty.containsKey(p.getName())) && (!partyführer.contains(p.getName()))) {
			p.sendMessage(Main.prefix + "§cDu bist nicht in einer Party!");
		}
	}

	/**
	 * Only a leader can invite. A player in no party first gets a new party and the call is
	 * repeated, and this time it takes the leader path.
	 */
	public static void invite(ProxiedPlayer p,
			ProxiedPlayer z) {
		long aktuell = System.currentTimeMillis();
		if (partyführer.contains(p.getName())) {
			int iparty = 0;
			for (ProxiedPlayer i : ProxyServer
					.getInstance().getPlayers()) {
				if (inparty.containsKey(i.getName()) && inparty.get(i.getName()) == p.getName()) {
					iparty++;
				}
			}
			// Counts online members only: with 10 of them, one more invite is allowed; with 11,
			// the party is full.
			if (iparty > 10) {
				p.sendMessage(Main.prefix + "§cDie Party ist voll!");
				return;
			}
			if (inparty.containsKey(z.getName())) {
				p.sendMessage(Main.prefix + "§cDer Spieler §f" + z.getDisplayName()
						+ " §cist bereits in deiner Party!");
				return;
			}
			if (partyführer.contains(z.getName())) {
				p.sendMessage(Main.prefix + "§cDer Spieler §f" + z.getDisplayName()
						+ " §cist bereits in einer Party!");
				return;
			}
			if ((inparty.containsKey(z.getName())) || (partyführer.contains(z.getName()))) {
				return;
			}
			// A newer invite for the same player replaces the older one and resets its time.
			invite.put(z.getName(), p.getName());
			invitetime.put(z.getName(), aktuell);
			TextComponent partyannehmen = new TextComponent(Main.prefix + ChatColor.YELLOW + "Annehmen: " + ChatColor.GOLD + " /party accept");
			// Clicking this line runs /party accept for the invited player.
			partyannehmen.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/party accept"));
			p.sendMessage(Main.prefix + "§aDu hast den Spieler §f" + z.getDisplayName()
					+ " §ain deine Party eingeladen!");
			z.sendMessage(Main.prefix + "§2Der Spieler §f" + p.getDisplayName()
					+ " §2hat dich in eine Party eingeladen!");
			z.sendMessage(partyannehmen);
			z.sendMessage(Main.prefix + "§eZum ablehnen ignoriere diese Nachricht!");
		} else if (inparty.containsKey(p.getName())) {
			p.sendMessage(Main.prefix + "§cDu bist nicht der Party Admin!");
		} else if ((!inparty.containsKey(p.getName())) && (!partyführer.contains(p.getName()))) {
			neueParty(p);
			invite(p, z);
		}
	}

	/**
	 * Joins the party of whoever invited p last, if that invite is no more than 60 seconds old.
	 */
	public static void accept(ProxiedPlayer p) {
		if ((partyführer.contains(p.getName())) | (inparty.containsKey(p.getName()))) {
			p.sendMessage(Main.prefix + "§cDu bist bereits in einer Party!");
		} else if (invite.containsKey(p.getName())) {
			long aktuell = System.currentTimeMillis();
			// Both times are cut to whole seconds before subtracting: an invite at 1000.9 s and an
			// accept at 1061.0 s give 1061 - 1000 = 61 and are refused, though 60.1 s have passed.
			long diff = aktuell / 1000L
					- invitetime.get(p.getName()) / 1000L;
			// invitations expire after 60 seconds
			if (diff > 60L) {
				// An expired invite is not removed here. It stays until a newer invite overwrites
				// it or the inviter's party is deleted.
				p.sendMessage(Main.prefix + "§cDu hast keine Einladung erhalten!");
			} else {
				ProxiedPlayer Leiter = ProxyServer
						.getInstance().getPlayer(invite.get(p.getName()));
				Leiter.sendMessage(Main.prefix + "§aDer Spieler §f" + p.getDisplayName()
						+ " §aist der Party beigetreten!");
				// The invite and its time are removed, and then p is recorded as a member under
				// the leader's name.
				invite.remove(p.getName());
				invitetime.remove(p.getName());
				inparty.put(p.getName(), Leiter.getName());
				p.sendMessage(Main.prefix + "§2Du bist der Party von §f" + Leiter.getDisplayName()
						+ " §2beigetreten!");
			}
		} else {
			p.sendMessage(Main.prefix + "§cDu hast keine Einladung erhalten!");
		}
	}

	/**
	 * pl is the leader giving the command and p the player to remove; only a member of pl's own
	 * party can be kicked.
	 */
	public static void kick(ProxiedPlayer pl,
			ProxiedPlayer p) {
		if (partyführer.contains(pl.getName())) {
			if ((inparty.containsKey(p.getName())) && (inparty.get(p.getName()) == pl.getName())) {
				inparty.remove(p.getName());
				p.sendMessage(Main.prefix + "§6Du wurdest aus der Party von §f"
						+ pl.getDisplayName() + " §6geworfen!");
				pl.sendMessage(Main.prefix + "§cDu hast den Spieler §f" + p.getDisplayName()
						+ " §caus der Party geworfen!");
				// This runs after the removal, so the kicked player gets only its own notice and
				// not the broadcast.
				for (ProxiedPlayer ip : ProxyServer
						.getInstance().getPlayers()) {
					if (inparty.containsKey(ip.getName())
							&& inparty.get(ip.getName()) == pl.getName()) {
						ip.sendMessage(Main.prefix + "§6Der Spieler §f" + p.getDisplayName()
								+ " §6wurde aus der Party geworfen!");
					}
				}
			} else {
				pl.sendMessage(Main.prefix + "§cDer Spieler ist nicht in deiner Party!");
				return;
			}
		} else {
			pl.sendMessage(Main.prefix + "§cDu bist in keiner Party!");
		}
	}

}
