package com.jalnorix.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * Stand-in for a Wi-Fi lock (a device, not rebuilt). Bound to one address, it
 * - announces its id ("KB01;KB<id>;<MAC>" as ASCII) over UDP to that address, port 5785, every 200 ms;
 * - answers one JSON line per TCP connection on port 7461 (its SoftAP and LAN port):
 *   open  {"act":"open","pr1":user} -> {"act":"open","pr1":"ok"} for a user it keeps, else "unpermission";
 *   setw  {"act":"setw","pr1":ssid,"pr2":pwd} -> keeps the router, {"act":"setw","pr1":"ok"};
 *   bond  {"act":"bond","pr1":user} -> a lock without users (or a user it keeps) keeps the user and
 *         answers {"act":"bond","pr1":"ok","pr2":<its id>}, else {"act":"bond","pr1":"unpermission"};
 * - over MQTT (connectMqtt) takes open commands on /dev/a/APP_ID_PLACEHOLDER/<MAC> and answers on
 *   /usr/a/APP_ID_PLACEHOLDER/<MAC> with {"msg_id":..,"msg_type":"ack","ablity":"open"} for a user it keeps.
 */
public class WifiLockStandIn implements AutoCloseable {
	public final String id;
	private final String mac;
	private final InetAddress address;
	private final Set<String> users = new CopyOnWriteArraySet<String>();
	private final ServerSocket server;
	private final DatagramSocket udp;
	private volatile boolean running = true;
	private MqttAsyncClient mqtt;
	public volatile String routerSsid, routerPassword;

	public WifiLockStandIn(String host, String id, String... users) throws Exception {
		this.id = id;
		this.mac = id.split(";")[2];
		this.address = InetAddress.getByName(host);
		for (String u : users) this.users.add(u);
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, 7461));
		udp = new DatagramSocket(new InetSocketAddress(address, 0));
		thread(this::serve);
		thread(this::announce);
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void announce() {
		byte[] data = id.getBytes(StandardCharsets.US_ASCII);
		while (running) {
			try {
				udp.send(new DatagramPacket(data, data.length, address, 5785));
				Thread.sleep(200);
			} catch (Exception e) {
				return;
			}
		}
	}

	private void serve() {
		while (running) {
			try (Socket s = server.accept()) {
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
				if (line == null) continue;
				OutputStream out = s.getOutputStream();
				out.write((answer(new JSONObject(line)) + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (Exception e) {
				if (!running) return;
			}
		}
	}

	private String answer(JSONObject cmd) throws Exception {
		String act = cmd.getString("act");
		JSONObject a = new JSONObject().put("act", act);
		String user = cmd.optString("pr1");
		if (act.equals("open")) {
			a.put("pr1", users.contains(user) ? "ok" : "unpermission");
		} else if (act.equals("setw")) {
			routerSsid = cmd.getString("pr1");
			routerPassword = cmd.getString("pr2");
			a.put("pr1", "ok");
		} else if (act.equals("bond")) {
			if (users.isEmpty() || users.contains(user)) {
				users.add(user);
				a.put("pr1", "ok").put("pr2", id);
			} else {
				a.put("pr1", "unpermission");
			}
		} else {
			a.put("pr1", "unknown");
		}
		return a.toString();
	}

	public void connectMqtt(String brokerUri) throws Exception {
		mqtt = new MqttAsyncClient(brokerUri, "lock_" + mac, new MemoryPersistence());
		mqtt.setCallback(new MqttCallback() {
			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				JSONObject cmd = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
				JSONObject a = new JSONObject().put("msg_id", cmd.optInt("msg_id")).put("msg_type", "ack");
				if (cmd.optString("ablity").equals("open") && users.contains(cmd.getJSONObject("body").optString("id"))) {
					a.put("ablity", "open");
				} else {
					a.put("err", "unpermission");
				}
				mqtt.publish("/usr/a/APP_ID_PLACEHOLDER/" + mac, a.toString().getBytes(StandardCharsets.UTF_8), 0, false);
			}

			@Override
			public void connectionLost(Throwable cause) {
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		mqtt.connect().waitForCompletion(5000);
		mqtt.subscribe("/dev/a/APP_ID_PLACEHOLDER/" + mac, 1).waitForCompletion(5000);
	}

	@Override
	public void close() throws Exception {
		running = false;
		server.close();
		udp.close();
		if (mqtt != null) {
			if (mqtt.isConnected()) mqtt.disconnect().waitForCompletion(5000);
			mqtt.close();
		}
	}
}
