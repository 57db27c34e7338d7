/*
 * Each rule edit reads the whole rule file into Rule objects, changes that list in memory and
 * writes the whole file back. Applying reads the live INPUT chain, removes the rules this class
 * manages, then appends them again from the file and the general settings. Edits, apply and save
 * are synchronized on the one shared instance, so a file rewrite and an apply never interleave.
 * Each public call answers with a JSON object holding status ("success" or "fail") and msg, and
 * records the outcome in the per-user file log.
 */
package com.syvonia.wp500.IptablesSetting;

import com.syvonia.wp500.fileLogSetting.FileBasedLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the named firewall rules and puts them into iptables. The rule list is kept in RULES_PATH,
 * one rule a line in iptables' own form ("-A INPUT -i lan0 -p tcp --dport 80 -m comment --comment
 * "web" -j ACCEPT"), the name being the rule's comment. Apply replaces every commented rule of the
 * INPUT chain by, in this order: per interface whose rule_drop is 1, true or enable, a drop of
 * INVALID packets; the named rules; per interface, its input choice (ACCEPT, DROP, REJECT) for all
 * else. Rules without a comment (LinuxCommad's) are left alone. Save writes iptables-save output
 * to SAVE_PATH.
 */
public class IptablesManager {

	private static Logger logger = Logger.getLogger(IptablesManager.class);
	private static IptablesManager instance = null;

	public static final String RULES_PATH = "/etc/wp500cfg/traffic_rules";
	public static final String SAVE_PATH = "/etc/wp500cfg/iptables.rules";
	/**
	 * Group 1 matches a double-quoted value and gives it without the quotes; group 2 matches a
	 * bare run of non-space characters. So --comment "web server" yields two tokens, --comment and
	 * web server.
	 */
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private IptablesManager() {
	}

	public static synchronized IptablesManager getInstance() {
		if (instance == null) {
			instance = new IptablesManager();
		}
		return instance;
	}

	/**
	 * A missing file gives an empty list. Only lines starting with "-A " become rules, so blank
	 * lines are skipped. On an error the failure is logged and the rules collected so far are
	 * returned.
	 */
	public synchronized ArrayList<Rule> fetchRules(String user) {
		ArrayList<Rule> rules = new ArrayList<>();
		try {
			if (Files.exists(Path.of(RULES_PATH))) {
				for (String line : Files.readAllLines(Path.of(RULES_PATH), StandardCharsets.UTF_8)) {
					if (line.startsWith("-A ")) {
						rules.add(toRule(line));
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error while reading firewall rules : " + e);
			FileBasedLogger.error("Network", "Error while reading firewall rules : " + e, user);
		}
		return rules;
	}

	/**
	 * The name match is exact and case-sensitive. The new rule goes to the end of the file, so it
	 * is applied after every existing named rule.
	 */
	public synchronized JSONObject insertRuleFromJson(JSONObject json, String user) {
		Rule rule = fromJson(json);
		if (rule == null) {
			return reply("fail", "Rule name and action are required.");
		}
		ArrayList<Rule> rules = fetchRules(user);
		if (indexOf(rules, rule.getName()) >= 0) {
			return reply("fail", "A rule named " + rule.getName() + " already exists.");
		}
		rules.add(rule);
		return write(rules, user, "Firewall rule added successfully.");
	}

	/**
	 * A rule with the same name is replaced at its own position, which keeps its place in the
	 * chain; otherwise the rule is appended.
	 */
	public synchronized JSONObject upsertRuleFromJson(JSONObject json, String user) {
		Rule rule = fromJson(json);
		if (rule == null) {
			return reply("fail", "Rule name and action are required.");
		}
		ArrayList<Rule> rules = fetchRules(user);
		int index = indexOf(rules, rule.getName());
		if (index >= 0) {
			rules.set(index, rule);
		} else {
			rules.add(rule);
		}
		return write(rules, user, "Firewall rule updated successfully.");
	}

	public synchronized JSONObject deleteRuleByName(String name, String user) {
		ArrayList<Rule> rules = fetchRules(user);
		int index = indexOf(rules, name);
		if (index < 0) {
			return reply("fail", "No firewall rule named " + name + ".");
		}
		rules.remove(index);
		return write(rules, user, "Firewall rule deleted successfully.");
	}

	/**
	 * Both entry points run the same full apply and differ only in the success message.
	 */
	public JSONObject applyButtonAction(String user) {
		return apply(user, "Firewall rules applied successfully.");
	}

	public JSONObject executeGenralSettingCommand(String user) {
		return apply(user, "Firewall general settings applied successfully.");
	}

	/**
	 * iptables-save writes straight into SAVE_PATH, replacing its content. Only exit code 0 is
	 * success; any other code or an exception falls through to the fail reply.
	 */
	public synchronized JSONObject saveIptablesRules(String user) {
		try {
			Process process = new ProcessBuilder("iptables-save").redirectOutput(new File(SAVE_PATH))
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			if (process.waitFor() == 0) {
				logger.info("Iptables rules saved to " + SAVE_PATH);
				FileBasedLogger.info("Network", "Iptables rules saved.", user);
				return reply("success", "Iptables rules saved successfully.");
			}
		} catch (Exception e) {
			logger.error("Error while saving iptables rules : " + e);
		}
		FileBasedLogger.error("Network", "Failed to save iptables rules.", user);
		return reply("fail", "Failed to save iptables rules.");
	}

	private synchronized JSONObject apply(String user, String okMsg) {
		boolean ok = true;
		try {
			// Remove the commented rules of the last apply, from the bottom so numbers hold.
			List<Integer> managed = new ArrayList<>();
			// Only "-A " lines are counted, because iptables -S starts with the chain policy line
			// (-P); the count therefore matches iptables' 1-based rule numbers.
			int number = 0;
			for (String line : output("iptables", "-S", "INPUT")) {
				if (line.startsWith("-A ")) {
					number++;
					if (line.contains("--comment")) {
						// Inserting at the front keeps the numbers in descending order. For
						// example, commented rules 2 and 5 give [5, 2], and deleting 5 first
						// leaves rule 2 at number 2.
						managed.add(0, number);
					}
				}
			}
			for (int n : managed) {
				// With ok &=, a failed command does not stop the later ones, but any failure makes
				// the whole apply report fail.
				ok &= run(List.of("iptables", "-D", "INPUT", String.valueOf(n)));
			}
			JSONArray general = GenralSettingsOperation.getInstance().getAllGeneralSettings().optJSONArray("data");
			general = general == null ? new JSONArray() : general;
			for (int i = 0; i < general.length(); i++) {
				JSONObject g = general.getJSONObject(i);
				String flag = g.optString("rule_drop");
				// A missing key reads as "", so it adds no drop rule, just like any value other
				// than 1, true or enable.
				if (flag.equals("1") || flag.equalsIgnoreCase("true") || flag.equalsIgnoreCase("enable")) {
					ok &= run(List.of("iptables", "-A", "INPUT", "-i", g.optString("interface"), "-m", "state",
							"--state", "INVALID", "-m", "comment", "--comment", "general", "-j", "DROP"));
				}
			}
			// Named rules are added after the INVALID drops and before the per-interface defaults.
			// On an interface with rule_drop set, INVALID packets are therefore dropped before any
			// named rule can accept them.
			for (Rule rule : fetchRules(user)) {
				List<String> args = new ArrayList<>(List.of("iptables"));
				args.addAll(toArgs(rule));
				ok &= run(args);
			}
			for (int i = 0; i < general.length(); i++) {
				JSONObject g = general.getJSONObject(i);
				// An empty choice adds nothing for that interface. Otherwise the value is
				// upper-cased, so "drop" becomes target DROP, and the rule is tagged "general" so
				// the next apply removes it.
				if (!g.optString("input").isEmpty()) {
					ok &= run(List.of("iptables", "-A", "INPUT", "-i", g.optString("interface"), "-m", "comment",
							"--comment", "general", "-j", g.optString("input").toUpperCase()));
				}
			}
		} catch (Exception e) {
			logger.error("Error while applying firewall rules : " + e);
			ok = false;
		}
		if (ok) {
			FileBasedLogger.info("Network", okMsg, user);
			return reply("success", okMsg);
		}
		FileBasedLogger.error("Network", "Failed to apply firewall rules.", user);
		return reply("fail", "Failed to apply firewall rules.");
	}

	/**
	 * Each rule is written as its toArgs output joined by spaces. Arguments that are empty or
	 * contain whitespace are wrapped in double quotes so that TOKEN reads each one back as a
	 * single value; for example, name web server is written as --comment "web server".
	 */
	private JSONObject write(ArrayList<Rule> rules, String user, String okMsg) {
		try {
			List<String> lines = new ArrayList<>();
			for (Rule rule : rules) {
				StringBuilder line = new StringBuilder();
				for (String arg : toArgs(rule)) {
					line.append(line.length() == 0 ? "" : " ").append(arg.matches("\\S+") ? arg : "\"" + arg + "\"");
				}
				lines.add(line.toString());
			}
			Files.write(Path.of(RULES_PATH), lines, StandardCharsets.UTF_8);
			logger.info(user + " - " + okMsg);
			FileBasedLogger.info("Network", okMsg, user);
			return reply("success", okMsg);
		} catch (Exception e) {
			logger.error("Error while writing firewall rules : " + e);
			FileBasedLogger.error("Network", "Error while writing firewall rules : " + e, user);
			return reply("fail", "Failed to save firewall rule.");
		}
	}

	/**
	 * Missing keys read as "" and every value is trimmed. The action is upper-cased, so "accept"
	 * becomes ACCEPT. The method returns null only when name or action is empty.
	 */
	private static Rule fromJson(JSONObject json) {
		Rule rule = new Rule();
		rule.setName(json.optString("name").trim());
		rule.setIface(json.optString("iface").trim());
		rule.setProtocol(json.optString("protocol").trim());
		rule.setFromIp(json.optString("fromIp").trim());
		rule.setFromPort(json.optString("fromPort").trim());
		rule.setToIp(json.optString("toIp").trim());
		rule.setToPort(json.optString("toPort").trim());
		rule.setAction(json.optString("action").trim().toUpperCase());
		return rule.getName().isEmpty() || rule.getAction().isEmpty() ? null : rule;
	}

	/**
	 * Options follow a fixed order and null or empty values are skipped. For example, protocol tcp
	 * and toPort 80 give -A INPUT -p tcp --dport 80 -m comment --comment web -j ACCEPT, the same
	 * form used in the file and on the command line.
	 */
	private static List<String> toArgs(Rule rule) {
		List<String> args = new ArrayList<>(List.of("-A", "INPUT"));
		String[][] options = { { "-i", rule.getIface() }, { "-p", rule.getProtocol() }, { "-s", rule.getFromIp() },
				{ "--sport", rule.getFromPort() }, { "-d", rule.getToIp() }, { "--dport", rule.getToPort() } };
		for (String[] option : options) {
			if (option[1] != null && !option[1].isEmpty()) {
				args.add(option[0]);
				args.add(option[1]);
			}
		}
		args.addAll(List.of("-m", "comment", "--comment", rule.getName(), "-j", rule.getAction()));
		return args;
	}

	private static Rule toRule(String line) {
		List<String> tokens = new ArrayList<>();
		Matcher m = TOKEN.matcher(line);
		while (m.find()) {
			tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		Rule rule = new Rule();
		// A known flag takes the next token as its value, and i++ steps over that value. Other
		// tokens, such as -A, INPUT, -m and comment, are passed over one at a time. Fields whose
		// flag is absent stay null.
		for (int i = 0; i + 1 < tokens.size(); i++) {
			String value = tokens.get(i + 1);
			switch (tokens.get(i)) {
			case "-i": rule.setIface(value); break;
			case "-p": rule.setProtocol(value); break;
			case "-s": rule.setFromIp(value); break;
			case "--sport": rule.setFromPort(value); break;
			case "-d": rule.setToIp(value); break;
			case "--dport": rule.setToPort(value); break;
			case "--comment": rule.setName(value); break;
			case "-j": rule.setAction(value); break;
			default: continue;
			}
			i++;
		}
		return rule;
	}

	private static int indexOf(List<Rule> rules, String name) {
		for (int i = 0; i < rules.size(); i++) {
			if (name.equals(rules.get(i).getName())) {
				return i;
			}
		}
		return -1;
	}

	// Each value is its own argument, as in LinuxCommad.addFirewallSettings.
	private static boolean run(List<String> args) throws Exception {
		// stderr is merged into stdout and all of it is read before waitFor, so the child cannot
		// stall on a full pipe and its message can be logged on failure.
		Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			logger.error("Command failed (" + exitCode + "): " + String.join(" ", args) + " : " + out);
		}
		return exitCode == 0;
	}

	private static List<String> output(String... command) throws Exception {
		// Lines are returned only on exit code 0; any other code throws, which ends apply at that
		// step.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		}
		if (process.waitFor() != 0) {
			throw new IllegalStateException(String.join(" ", command) + " failed");
		}
		return lines;
	}

	private static JSONObject reply(String status, String msg) {
		JSONObject reply = new JSONObject();
		reply.put("status", status);
		reply.put("msg", msg);
		return reply;
	}
}
