/*
 * Reads the stored push messages from one JSON file in the app's files folder into PushMessage
 * beans.
 */
package com.lormebex.sdk.storage;

import android.content.Context;

import com.lormebex.sdk.bean.PushMessage;
import com.lormebex.sdk.json.JsonArray;
import com.lormebex.sdk.json.JsonResponse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The push messages kept on the device: the file push_messages.json in the app's files folder,
 * holding {"messages":[{"id":1,"title":"…","content":"…"}, …]}.
 */
public class MessageStore {
	public static final String FILE_NAME = "push_messages.json";
	private final File file;

	public MessageStore(Context context) {
		file = new File(context.getFilesDir(), FILE_NAME);
	}

	/**
	 * The stored messages; null when there is no readable file.
	 */
	public List<PushMessage> loadMessages() {
		try {
			// The whole file is read at once into a buffer of its length, and readFully throws if
			// fewer bytes arrive.
			byte[] bytes = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				new DataInputStream(in).readFully(bytes);
			} finally {
				in.close();
			}
			// Any exception lands in the catch and gives null rather than an empty list. This
			// covers a missing file, text that isn't a JSON object, and an answer with no messages
			// array.
			JsonArray array = JsonResponse.parse(new String(bytes, "UTF-8")).getJsonArray("messages");
			List<PushMessage> messages = new ArrayList<PushMessage>();
			for (int i = 0; i < array.length(); i++) {
				PushMessage message = new PushMessage();
				message.id = array.getObject(i).getInt("id");
				message.title = array.getObject(i).getString("title");
				message.content = array.getObject(i).getString("content");
				messages.add(message);
			}
			return messages;
		} catch (Exception e) {
			return null;
		}
	}
}
