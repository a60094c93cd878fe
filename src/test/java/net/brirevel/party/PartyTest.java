/*
 * Drives the Party plug-in end to end through StandInProxy. load sends System.out into one shared
 * buffer and starts the proxy on the jars in target. Each test feeds typed lines through run,
 * which clears the buffer and returns what players were printed as "[Name] text". sees then checks
 * whole lines in that text. The player names in a test's lines decide whose messages are checked.
 */
package net.brirevel.party;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Plugin;
import proxy.StandInProxy;

/**
 * One test for each thing players do with /party, then the rules those rest on. The stand-in
 * proxy loads target/*.jar as the proxy does; each test uses player names of its own, since
 * Party's state is static and the proxy is one per JVM.
 */
class PartyTest {

	/**
	 * A copy of the prefix the plug-in puts before its replies, so expected lines are built here
	 * and not read from the plug-in.
	 */
	static final String P = "§5Party §8» ";
	/**
	 * One buffer for the whole class; run resets it on each call, so a result holds only the
	 * output of that call.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	static StandInProxy proxy;

	@BeforeAll
	static void load() {
		// Player messages printed by the proxy land in out, written as UTF-8 to match
		// toString(UTF_8), so § and ö come back intact.
		System.setOut(new PrintStream(out, true, UTF_8));
		// The plug-in jar must already be in target; without it no /party command is registered
		// and the tests fail.
		proxy = StandInProxy.start(new File("target"));
	}

	/** Carries out the typed lines and returns what the players were sent meanwhile. */
	static String run(String... lines) {
		out.reset();
		for (String line : lines) {
			proxy.run(line);
		}
		return out.toString(UTF_8);
	}

	/** A line that the player was sent, with the prefix in front. */
	static String to(String name, String text) {
		// For example, to("Ida", "x") gives "[Ida] §5Party §8» x".
		return "[" + name + "] " + P + text;
	}

	/**
	 * Lines are compared whole with equals, so colour codes and trailing spaces must match
	 * exactly, while order and extra lines are ignored.
	 */
	static void sees(String output, String... lines) {
		for (String line : lines) {
			assertTrue(output.lines().anyMatch(line::equals), line + " not in:\n" + output);
		}
	}

	@Test
	void loadRegistersTheCommand() {
		// "Party" is the name the jar's plug-in description gives; the class name shows that Main
		// was loaded from it.
		Plugin plugin = proxy.getPluginManager().getPlugin("Party");
		assertEquals("net.brirevel.party.main.Main", plugin.getClass().getName());
		assertTrue(proxy.getPluginManager().getCommands().stream().anyMatch(c -> c.getKey().equals("party")));
	}

	@Test
	void helpWithNoArgumentOrHelp() {
		String help = run("join Hanna lobby", "Hanna /party help");
		// The count covers the join too, so joining must print nothing and help must be exactly
		// seven lines.
		assertEquals(7, help.lines().count());
		sees(help, to("Hanna", "§6Party Verwaltung"), "[Hanna] §e/party chat <Nachricht> §7Sendet eine Party Nachricht");
		// A bare /party must give exactly the same text as /party help.
		assertEquals(help, run("Hanna /party"));
	}

	@Test
	void createOnceOnly() {
		run("join Carla lobby");
		sees(run("Carla /party create"), to("Carla", "§aDie Party wurde erfolgreich erstellt!"));
		sees(run("Carla /party create"), to("Carla", "§cDu bist bereits in einer Party!"));
	}

	@Test
	void inviteCreatesPartyAndTellsInvitee() {
		// "iVO" checks that the invitee is found regardless of case, while the replies use the
		// online name Ivo; inviting without a party also creates one first.
		String o = run("join Ida lobby", "join Ivo lobby", "Ida /party invite iVO");
		// The accept hint has §f in front of the prefix, so it is built from P and not with to().
		sees(o, to("Ida", "§aDie Party wurde erfolgreich erstellt!"),
				to("Ida", "§aDu hast den Spieler §fIvo §ain deine Party eingeladen!"),
				to("Ivo", "§2Der Spieler §fIda §2hat dich in eine Party eingeladen!"),
				"[Ivo] §f" + P + "§eAnnehmen: §6 /party accept");
	}

	@Test
	void inviteRefusals() {
		// Rita leads a party with Rolf in it, and Rosa leads her own party.
		run("join Rita lobby", "join Rolf lobby", "join Rosa lobby", "Rita /party invite Rolf", "Rolf /party accept",
				"Rosa /party create");
		sees(run("Rita /party invite Nobody"), to("Rita", "§cNobody §cist nicht online"));
		// Usage lines come without the prefix.
		sees(run("Rita /party invite"), "[Rita] §cUsage: /party invite <Name>");
		sees(run("Rolf /party invite Rosa"), to("Rolf", "§cDu bist nicht der Party Admin!"));
		sees(run("Rita /party invite Rolf"), to("Rita", "§cDer Spieler §fRolf §cist bereits in deiner Party!"));
		sees(run("Rita /party invite Rosa"), to("Rita", "§cDer Spieler §fRosa §cist bereits in einer Party!"));
	}

	@Test
	void fullPartyTakesAnEleventhThenRefuses() {
		List<String> lines = new ArrayList<String>(List.of("join Voll lobby"));
		// Voll1 to Voll12 are each invited and accept; Voll11 must still get in, and at least one
		// invite must be refused because the party is full.
		for (int i = 1; i <= 12; i++) {
			lines.addAll(List.of("join Voll" + i + " lobby", "Voll /party invite Voll" + i, "Voll" + i + " /party accept"));
		}
		String o = run(lines.toArray(new String[0]));
		sees(o, to("Voll11", "§2Du bist der Party von §fVoll §2beigetreten!"), to("Voll", "§cDie Party ist voll!"));
	}

	@Test
	void acceptJoinsTheInvitersParty() {
		String o = run("join Anna lobby", "join Arne lobby", "Anna /party invite Arne", "Arne /party accept");
		sees(o, to("Anna", "§aDer Spieler §fArne §aist der Party beigetreten!"),
				to("Arne", "§2Du bist der Party von §fAnna §2beigetreten!"));
	}

	@Test
	void acceptRefusals() {
		run("join Kai lobby", "join Kim lobby", "join Kurt lobby");
		sees(run("Kim /party accept"), to("Kim", "§cDu hast keine Einladung erhalten!"));
		// Once accepted and left, the invite is used up.
		run("Kai /party invite Kim", "Kim /party accept", "Kim /party leave");
		sees(run("Kim /party accept"), to("Kim", "§cDu hast keine Einladung erhalten!"));
		run("Kai /party invite Kurt", "Kurt /party create");
		sees(run("Kurt /party accept"), to("Kurt", "§cDu bist bereits in einer Party!"));
		// The invite no longer counts once its sender has quit.
		run("join Kira lobby", "Kai /party invite Kira", "quit Kai");
		sees(run("Kira /party accept"), to("Kira", "§cDu hast keine Einladung erhalten!"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void acceptAfterSixtySecondsIsRefused() throws Exception {
		run("join Eva lobby", "join Emil lobby", "Eva /party invite Emil");
		// Loading Party through the plug-in's class loader reaches the static map the loaded
		// plug-in uses, not a second copy of the class.
		ClassLoader loader = proxy.getPluginManager().getPlugin("Party").getClass().getClassLoader();
		Map<String, Long> invitetime = (Map<String, Long>) loader.loadClass("net.brirevel.party.command.Party")
				.getField("invitetime").get(null);
		// Moves Emil's invite stamp back 61000 ms; a stamp t becomes t−61000, so the time now
		// minus the stamp is at least 61000, past sixty seconds.
		invitetime.put("Emil", invitetime.get("Emil") - 61000);
		// The list afterwards shows that the late accept joined nothing.
		String o = run("Emil /party accept", "Emil /party list");
		sees(o, to("Emil", "§cDu hast keine Einladung erhalten!"), to("Emil", "§cDu bist nicht in einer Party!"));
	}

	@Test
	void listForLeaderMemberAndOthers() {
		run("join Lea lobby", "join Leo game", "join Lars lobby", "Lea /party invite Leo", "Leo /party accept");
		// Leo is on server game; the leader sees him coloured §b, and Leo sees himself coloured
		// §e, each followed by the server.
		sees(run("Lea /party list"), to("Lea", "§2Partyowner: §fLea"), to("Lea", "§aPartymitglieder: §f"),
				"[Lea] §f" + P + "§bLeo§egame");
		sees(run("Leo /party list"), to("Leo", "§2Partyowner: §fLea"), "[Leo] §f" + P + "§eLeo§egame");
		// Equality with the single line plus "\n" shows that a non-member gets that one reply and
		// nothing else.
		assertEquals(to("Lars", "§cDu bist nicht in einer Party!\n"), run("Lars /party list"));
	}

	@Test
	void chatReachesThePartyWithColours() {
		run("join Chris lobby", "join Clara lobby", "join Colin lobby", "Chris /party invite Clara", "Clara /party accept");
		// &4 must turn into §4, the leader's line carries the "§6A §7| " tag, and the message ends
		// with a space.
		String o = run("Chris /party chat &4hallo du");
		sees(o, to("Chris", "§6A §7| §fChris §8» §7§4hallo du "), to("Clara", "§6A §7| §fChris §8» §7§4hallo du "));
		o = run("Clara /party chat hi");
		// A member's chat line has no tag.
		sees(o, to("Chris", "§fClara §8» §7hi "), to("Clara", "§fClara §8» §7hi "));
		sees(run("Clara /party chat"), "[Clara] §cUsage: /party chat <Nachricht>");
		assertEquals(to("Colin", "§cDu bist nicht in einer Party!\n"), run("Colin /party chat hi"));
	}

	@Test
	void leaveByMemberThenByLeader() {
		run("join Lina lobby", "join Lutz lobby", "join Luca lobby", "Lina /party invite Lutz", "Lutz /party accept",
				"Lina /party invite Luca", "Luca /party accept");
		// The member who leaves is told, and so is the member who stays.
		String o = run("Lutz /party leave");
		sees(o, to("Lutz", "§2Du hast die Party verlassen!"), to("Luca", "§cDer Spieler §fLutz §chat die Party verlassen!"));
		// When the leader leaves, the party is gone for Luca too, so his list is refused.
		o = run("Lina /party leave", "Luca /party list");
		sees(o, to("Lina", "§cDie Party wurde gelöscht!"), to("Luca", "§cDie Party wurde aufgelöst!"),
				to("Luca", "§cDu bist nicht in einer Party!"));
		assertEquals(to("Lutz", "§cDu bist nicht in einer Party!\n"), run("Lutz /party leave"));
	}

	@Test
	void kickRemovesTheMember() {
		run("join Karl lobby", "join Kora lobby", "join Kuno lobby", "Karl /party invite Kora", "Kora /party accept",
				"Karl /party invite Kuno", "Kuno /party accept");
		// "kora" is matched regardless of case; her list afterwards shows that she is out.
		String o = run("Karl /party kick kora", "Kora /party list");
		sees(o, to("Kora", "§6Du wurdest aus der Party von §fKarl §6geworfen!"),
				to("Karl", "§cDu hast den Spieler §fKora §caus der Party geworfen!"),
				to("Kuno", "§6Der Spieler §fKora §6wurde aus der Party geworfen!"),
				to("Kora", "§cDu bist nicht in einer Party!"));
	}

	@Test
	void kickRefusals() {
		run("join Nils lobby", "join Nora lobby", "join Nick lobby", "Nils /party invite Nora", "Nora /party accept",
				"Nils /party create");
		sees(run("Nils /party kick Nick"), to("Nils", "§cDer Spieler ist nicht in deiner Party!"));
		// A member trying to kick gets "in keiner Party", not the admin refusal that invite gives.
		sees(run("Nora /party kick Nils"), to("Nora", "§cDu bist in keiner Party!"));
		sees(run("Nils /party kick Nobody"), to("Nils", "§cNobody §cist nicht online"));
		sees(run("Nils /party kick"), "[Nils] §cUsage: /party kick <Name>");
	}

	@Test
	void partyFollowsItsLeader() {
		run("join Finn lobby", "join Fiona lobby", "Finn /party invite Fiona", "Fiona /party accept");
		// Only the leader switches; the party must follow to game and everyone is told.
		String o = run("switch Finn game");
		sees(o, to("Finn", "§cDie Party hat den Server §egame §cbetreten!"),
				to("Fiona", "§cDie Party hat den Server §egame §cbetreten!"));
		// Each of the two players also gets a time line in the form hh:mm:ss.
		assertTrue(o.lines().filter(l -> l.matches("\\[Fi(nn|ona)] .*§cEs ist §e\\d\\d:\\d\\d:\\d\\d Uhr§c!")).count() == 2, o);
		assertEquals("game", proxy.getPlayer("Fiona").getServer().getInfo().getName());
		// A member switching sends nothing, and the leader stays on game.
		assertEquals("", run("switch Fiona hub"));
		assertEquals("game", proxy.getPlayer("Finn").getServer().getInfo().getName());
	}

	@Test
	void leaderQuitDisbandsTheParty() {
		run("join Quirin lobby", "join Quinn lobby", "join Quentin lobby", "Quirin /party invite Quinn", "Quinn /party accept",
				"Quirin /party invite Quentin", "Quentin /party accept", "quit Quentin");
		String o = run("quit Quirin", "Quinn /party list", "join Quentin lobby", "Quentin /party create");
		sees(o, to("Quirin", "§cDie Party wurde gelöscht!"), to("Quinn", "§cDie Party wurde aufgelöst!"),
				to("Quinn", "§cDu bist nicht in einer Party!"), to("Quentin", "§aDie Party wurde erfolgreich erstellt!"));
	}

	@Test
	void consoleGetsNoReply() {
		List<String> calls = new ArrayList<String>();
		// A CommandSender made as a dynamic proxy that records the name of every method called on
		// it; it is not a player.
		CommandSender console = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CommandSender.class }, (self, m, a) -> {
					calls.add(m.getName());
					return null;
				});
		proxy.getPluginManager().dispatchCommand(console, "party help");
		// Not one method was called on the sender, neither by the dispatch nor by the command, so
		// not even a reply was sent.
		assertEquals(List.of(), calls);
	}
}
