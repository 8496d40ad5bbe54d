package com.lockcloud.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the lock cloud (the SDKConstants URLs on www.lockcloud.example:8080), for tests and
 * for running the app beside it: an HTTP server (the JDK's com.sun.net.httpserver) that keeps users,
 * SMS codes, devices, shares, messages and access-controller users in memory and answers the SDK's
 * JSON calls from them as {"code":0,"msg":"...","data":...}. SMS codes are random; lastCode(phone)
 * is what a person would read off the phone. Pushing a share leaves a message for each receiver,
 * handing over management one for the new manager.
 * Codes: 10001 wrong phone or password, 10002 phone already registered, 10003 wrong SMS code,
 * 10004 bad phone number, 10005 phone not registered, 10006 not logged in, 10007 unknown user,
 * 10008 not the user's lock.
 * Run beside the app (www.lockcloud.example must resolve to this machine; SMS codes are printed):
 *   mvn -o test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
 *   java -cp target/test-classes:$(cat target/cp.txt) com.lockcloud.stub.LockCloudServer
 */
public class LockCloudServer {
	public static final String HOST = "www.lockcloud.example";
	public static final int PORT = 8080;

	private final Random random = new SecureRandom();
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	/** user id -> device id -> device as the SDK sends it (name, id, type, permission, net, piroed, state, mac) */
	private final Map<String, Map<String, JSONObject>> devices = new HashMap<>();
	/** fuid, touid, id, name, stime, etime */
	private final List<JSONObject> shares = new ArrayList<>();
	private final Map<String, List<JSONObject>> messages = new HashMap<>();
	/** device id -> user id on the lock -> device user */
	private final Map<String, Map<String, JSONObject>> deviceUsers = new HashMap<>();
	private int lastMessageId = 0;
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		new LockCloudServer().start();
		System.out.println("lock cloud stand-in on " + InetAddress.getByName(HOST).getHostAddress() + ":" + PORT);
	}

	public LockCloudServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
		server.createContext("/jyapi/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The last SMS code sent to phone, as read off the phone. */
	public synchronized String lastCode(String phone) {
		return codes.get(phone);
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			String query = exchange.getRequestURI().getQuery();
			String action = query.substring(query.indexOf("action=") + 7);
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			answer = answer(action, new JSONObject(body));
		} catch (Exception e) {
			answer = reply(-1, String.valueOf(e), null);
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JSONObject reply(int code, String msg, Object data) {
		JSONObject answer = new JSONObject();
		try {
			answer.put("code", code).put("msg", msg).put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return answer;
	}

	private static JSONObject ok(Object data) {
		return reply(0, "ok", data);
	}

	private synchronized JSONObject answer(String action, JSONObject req) throws JSONException {
		String phone = req.optString("phone");
		switch (action) {
		case "ApigetRegisterMsmcode":
		case "ApigetresetaccountMsmcode":
			if (!phone.matches("1\\d{10}")) return reply(10004, "bad phone number", null);
			boolean registered = passwords.containsKey(phone);
			if (action.equals("ApigetRegisterMsmcode") && registered) return reply(10002, "phone already registered", null);
			if (action.equals("ApigetresetaccountMsmcode") && !registered) return reply(10005, "phone not registered", null);
			codes.put(phone, String.format("%06d", random.nextInt(1000000)));
			System.out.println("SMS to " + phone + ": " + codes.get(phone));
			return ok(null);
		case "ApiregisterUser":
		case "ApiresetAccount":
			if (action.equals("ApiregisterUser") && passwords.containsKey(phone)) return reply(10002, "phone already registered", null);
			if (action.equals("ApiresetAccount") && !passwords.containsKey(phone)) return reply(10005, "phone not registered", null);
			if (codes.get(phone) == null || !codes.get(phone).equals(req.optString("code"))) return reply(10003, "wrong SMS code", null);
			codes.remove(phone);
			passwords.put(phone, req.getString("password"));
			return ok(null);
		case "ApiuserLogin":
			if (!req.optString("password").equals(passwords.get(phone))) return reply(10001, "wrong phone or password", null);
			String token = Long.toHexString(random.nextLong());
			tokens.put(token, phone);
			return ok(new JSONObject().put("userId", phone).put("token", token));
		}
		String uid = req.optString("uid");
		if (!uid.equals(tokens.get(req.optString("token")))) return reply(10006, "not logged in", null);
		Map<String, JSONObject> mine = devicesOf(uid);
		switch (action) {
		case "ApigetDeiveList":
			JSONArray list = new JSONArray();
			for (JSONObject device : mine.values()) {
				JSONArray users = new JSONArray();
				for (JSONObject user : usersOf(device.getString("id")).values()) users.put(user);
				list.put(new JSONObject(device.toString()).put("users", users));
			}
			return ok(list);
		case "ApiupdateDeiveList":
			String change = req.getString("action");
			JSONArray data = req.getJSONArray("data");
			if (change.equals("upload")) mine.clear();
			for (int i = 0; i < data.length(); i++) {
				JSONObject item = data.getJSONObject(i);
				if (change.equals("delete")) {
					mine.remove(item.getString("id"));
				} else if (change.equals("userupdate") || change.equals("userdelete")) {
					if (!mine.containsKey(item.getString("deviceId"))) return reply(10008, "not your lock", null);
					if (change.equals("userupdate")) usersOf(item.getString("deviceId")).put(item.getString("userId"), item);
					else usersOf(item.getString("deviceId")).remove(item.getString("userId"));
				} else {
					mine.put(item.getString("id"), item);
				}
			}
			return ok(null);
		case "ApigetShareList":
			JSONArray given = new JSONArray();
			for (JSONObject share : shares) {
				if (share.getString("fuid").equals(uid)) given.put(share);
			}
			return ok(given);
		case "ApipushMessage":
			return push(uid, req.getString("type"), req.getJSONObject("push"));
		case "ApigetMessage":
			return ok(new JSONArray(messagesOf(uid)));
		case "ApimatchContacts":
			JSONArray contacts = req.getJSONArray("contacts");
			JSONArray found = new JSONArray();
			for (int i = 0; i < contacts.length(); i++) {
				if (passwords.containsKey(contacts.getString(i))) found.put(contacts.getString(i));
			}
			return ok(found);
		case "ApiHandOverMgPermisson":
			String touser = req.getString("touser");
			if (!passwords.containsKey(touser)) return reply(10007, "unknown user", null);
			JSONArray ids = req.getJSONArray("data");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject device = mine.get(ids.getString(i));
				if (device == null || !device.getString("permission").equals("0")) return reply(10008, "not your lock", null);
			}
			for (int i = 0; i < ids.length(); i++) {
				JSONObject device = mine.get(ids.getString(i));
				devicesOf(touser).put(device.getString("id"), new JSONObject(device.toString()));
				device.put("permission", "1");
				message(touser, "0", uid, uid + " 将门锁 " + device.getString("name") + " 的管理权限移交给您");
			}
			return ok(null);
		default:
			return reply(-1, "unknown action " + action, null);
		}
	}

	/** PUSHKEY shares, PUSHBLACKLIST disables, PUSHWHITELIST enables, CLEARSHARELIST withdraws. */
	private JSONObject push(String uid, String type, JSONObject push) throws JSONException {
		JSONArray users = new JSONArray(push.getString("flist"));
		JSONArray ids = new JSONArray(push.getString("dlist"));
		Map<String, JSONObject> mine = devicesOf(uid);
		for (int i = 0; i < users.length(); i++) {
			if (!passwords.containsKey(users.getString(i))) return reply(10007, "unknown user " + users.getString(i), null);
		}
		for (int j = 0; j < ids.length(); j++) {
			if (!mine.containsKey(ids.getString(j))) return reply(10008, "not your lock", null);
		}
		for (int i = 0; i < users.length(); i++) {
			String to = users.getString(i);
			for (int j = 0; j < ids.length(); j++) {
				JSONObject device = mine.get(ids.getString(j));
				String id = device.getString("id"), name = device.getString("name");
				for (Iterator<JSONObject> it = shares.iterator(); it.hasNext(); ) {
					JSONObject share = it.next();
					if (share.getString("fuid").equals(uid) && share.getString("touid").equals(to) && share.getString("id").equals(id)
							&& (type.equals("PUSHKEY") || type.equals("CLEARSHARELIST"))) it.remove();
				}
				if (type.equals("PUSHKEY")) {
					String stime = push.optString("stime"), etime = push.optString("etime");
					shares.add(new JSONObject().put("fuid", uid).put("touid", to).put("id", id).put("name", name).put("stime", stime).put("etime", etime));
					devicesOf(to).put(id, new JSONObject(device.toString()).put("permission", "1").put("piroed", stime + "-" + etime).put("state", "0"));
					message(to, "1", uid, uid + " 分享了门锁 " + name + " 给您");
				} else if (type.equals("CLEARSHARELIST")) {
					devicesOf(to).remove(id);
					message(to, "1", uid, uid + " 取消了门锁 " + name + " 的分享");
				} else if (devicesOf(to).containsKey(id)) {
					boolean black = type.equals("PUSHBLACKLIST");
					devicesOf(to).get(id).put("state", black ? "1" : "0");
					message(to, "1", uid, uid + (black ? " 禁用了" : " 启用了") + "您的门锁 " + name);
				}
			}
		}
		return ok(null);
	}

	private void message(String to, String type, String sender, String content) throws JSONException {
		String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		messagesOf(to).add(new JSONObject().put("id", ++lastMessageId).put("type", type).put("sender", sender)
				.put("time", time).put("content", content).put("url", ""));
	}

	private Map<String, JSONObject> devicesOf(String uid) {
		return devices.computeIfAbsent(uid, k -> new LinkedHashMap<>());
	}

	private Map<String, JSONObject> usersOf(String deviceId) {
		return deviceUsers.computeIfAbsent(deviceId, k -> new LinkedHashMap<>());
	}

	private List<JSONObject> messagesOf(String uid) {
		return messages.computeIfAbsent(uid, k -> new ArrayList<>());
	}
}
