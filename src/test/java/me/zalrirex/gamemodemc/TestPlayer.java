/*
 * Acts as a minimal client: the constructor performs the handshake and login, then hands the
 * socket to a daemon thread that decodes each incoming packet into the fields for game mode,
 * dimension, abilities, position and chat. Test threads poll those fields through await or wait on
 * the chat list, which awaitLine trims as matches are found. Sending is synchronized because the
 * reader thread answers packets on the same stream while a test thread sends commands.
 */
package me.zalrirex.gamemodemc;

import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** A player for the tests: logs in over the 1.8 protocol (47), without compression, and keeps what the server sends. */
class TestPlayer implements AutoCloseable {
	final String name;
	private final Socket socket;
	private final OutputStream out;
	private final List<String> chat = new ArrayList<>();
	/**
	 * -1 until the server reports a mode; these fields are written by the reader thread and read
	 * by test threads, hence volatile.
	 */
	volatile int gameMode = -1;
	volatile int dimension;
	volatile int abilities;
	volatile double x, y, z;

	TestPlayer(TestServer server, String name) throws Exception {
		this.name = name;
		socket = new Socket("127.0.0.1", server.port);
		out = socket.getOutputStream();
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		// The handshake carries protocol 47, the address and port, and next state 2, which moves
		// the connection to login; the name follows in its own packet.
		send(0x00, 47, "127.0.0.1", (short) server.port, 2);
		send(0x00, name);
		DataInputStream login = readPacket(in);
		// Any first answer other than id 0x02 is read as a string reason and fails the test.
		if (readVarInt(login) != 0x02) {
			fail(name + " could not log in: " + readString(login));
		}
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					receive(readPacket(in));
				}
			} catch (IOException e) {
				// disconnected
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The position fields stay 0 until the server sends one, so a nonzero y marks the player
		// as placed in the world.
		await(() -> y != 0);
	}

	private void receive(DataInputStream packet) throws IOException {
		int id = readVarInt(packet);
		if (id == 0x00) {
			// Id 0x00 is echoed straight back with the same number from the reader thread, as the
			// server expects to keep the connection.
			send(0x00, readVarInt(packet));
		} else if (id == 0x01) {
			packet.readInt();
			// Only the low three bits are kept, so any flag bits above them do not reach gameMode.
			gameMode = packet.readUnsignedByte() & 7;
			dimension = packet.readByte();
		} else if (id == 0x02 || id == 0x40) {
			synchronized (chat) {
				chat.add(text(new JsonParser().parse(readString(packet))));
				chat.notifyAll();
			}
		} else if (id == 0x07) {
			dimension = packet.readInt();
			packet.readUnsignedByte();
			gameMode = packet.readUnsignedByte() & 7;
		} else if (id == 0x08) {
			x = packet.readDouble();
			y = packet.readDouble();
			z = packet.readDouble();
		} else if (id == 0x2B && packet.readUnsignedByte() == 3) {
			gameMode = (int) packet.readFloat();
		} else if (id == 0x39) {
			abilities = packet.readByte();
		}
	}

	/**
	 * Flattens a chat component to its plain text: the text field, then each entry of extra,
	 * recursively, with a bare value taken as a string; {"text":"[A] ","extra":["Hi"]} gives "[A]
	 * Hi".
	 */
	private static String text(JsonElement component) {
		if (!component.isJsonObject()) {
			return component.getAsString();
		}
		JsonObject object = component.getAsJsonObject();
		StringBuilder text = new StringBuilder(object.has("text") ? object.get("text").getAsString() : "");
		if (object.has("extra")) {
			for (JsonElement extra : object.getAsJsonArray("extra")) {
				text.append(text(extra));
			}
		}
		return text.toString();
	}

	/** Sends a chat line, a command where it starts with /. */
	void chat(String line) throws IOException {
		send(0x01, line);
	}

	/** Waits for a chat message that contains text; the messages up to it are taken. */
	void awaitChat(String text) throws InterruptedException {
		TestServer.awaitLine(chat, text, 10);
	}

	/** Sends a command and waits for the reply. */
	void command(String line, String reply) throws Exception {
		chat(line);
		awaitChat(reply);
	}

	/** Puts the player in a game mode with the vanilla command, which the plug-in does not own. */
	void setGameMode(TestServer server, int mode) throws Exception {
		server.command("minecraft:gamemode " + mode + " " + name);
		await(() -> gameMode == mode);
	}

	/** Starts flying, as a client may where the player may fly. */
	void fly() throws IOException {
		send(0x13, (byte) 0x02, 0.05f, 0.1f);
	}

	/** Walks into an end portal that the console sets where the player stands: the player goes to world_the_end. */
	void enterEndPortal(TestServer server) throws Exception {
		server.command(String.format("setblock %d %d %d end_portal", (int) Math.floor(x), (int) Math.floor(y),
				(int) Math.floor(z)));
		// Waiting for the console's confirmation keeps the position packet from arriving before
		// the portal exists.
		server.awaitLog("Block placed");
		send(0x04, x, y, z, true);
		await(() -> dimension == 1);
	}

	void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail(name + " waited in vain: game mode " + gameMode + ", dimension " + dimension + ", chat " + chat);
			}
			Thread.sleep(50);
		}
	}

	private synchronized void send(int id, Object... fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		writeVarInt(data, id);
		for (Object field : fields) {
			// An Integer goes out as a VarInt, not four bytes; any type not matched above is cast
			// to Boolean.
			if (field instanceof Integer) {
				writeVarInt(data, (Integer) field);
			} else if (field instanceof String) {
				byte[] string = ((String) field).getBytes(StandardCharsets.UTF_8);
				writeVarInt(data, string.length);
				data.write(string);
			} else if (field instanceof Short) {
				data.writeShort((Short) field);
			} else if (field instanceof Byte) {
				data.writeByte((Byte) field);
			} else if (field instanceof Float) {
				data.writeFloat((Float) field);
			} else if (field instanceof Double) {
				data.writeDouble((Double) field);
			} else {
				data.writeBoolean((Boolean) field);
			}
		}
		// The body is built first so its length is known; the frame is that length as a VarInt,
		// then the body.
		DataOutputStream frame = new DataOutputStream(out);
		writeVarInt(frame, bytes.size());
		bytes.writeTo(frame);
		frame.flush();
	}

	private static DataInputStream readPacket(DataInputStream in) throws IOException {
		byte[] packet = new byte[readVarInt(in)];
		in.readFully(packet);
		return new DataInputStream(new ByteArrayInputStream(packet));
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] string = new byte[readVarInt(in)];
		in.readFully(string);
		return new String(string, StandardCharsets.UTF_8);
	}

	/**
	 * Reads seven bits per byte, low groups first, until a byte without the high bit: 0xAC 0x02
	 * gives 0x2C + (2 << 7) = 300.
	 */
	private static int readVarInt(DataInput in) throws IOException {
		int value = 0;
		for (int shift = 0;; shift += 7) {
			byte b = in.readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
	}

	private static void writeVarInt(DataOutput out, int value) throws IOException {
		// The unsigned shift makes a negative value end after five bytes instead of looping on its
		// sign bits.
		while ((value & ~0x7F) != 0) {
			out.writeByte((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		out.writeByte(value);
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
