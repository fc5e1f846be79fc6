/*
 * Keeps FTP servers saved as a JSON array in private shared preferences and shows them as
 * directory roots. list reloads the in-memory map from preferences each time, and getStorage and
 * addFTPServer then work on that map. Each server is stored as an id, a friendly name and one spec
 * string of the form user/password@host, which FTPServer parses back. The first listed entry is a
 * synthetic add-server item that isAddServerEntry recognises.
 */
package lorrevel.filemanager.storage.roots;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorrevel.filemanager.R;
import lorrevel.vfile.VirtualFile;

public class FTPRootHandler extends StorageHandler {

	public static final String ROOT_FTP = "ftp";
	private static final String PREF_KEY_SERVERS = "servers";
	public static final String ADD_SERVER_ENTRY = "_add_server_";

	/**
	 * Keyed by server id and cleared and refilled by loadFTPServers.
	 */
	Map<String, FTPServer> knownServers = new HashMap<>();

	private Activity activity;

	public class FTPServer {
		String host;
		String user;
		String password;
		String name;
		String id;

		public FTPServer(String host, String user, String password) {
			this.host = host;
			this.user = user;
			this.password = password;
		}

		public FTPServer(String spec) {
			// The host follows the last "@"; the user ends at the first "/", so the password may
			// hold both.
			int at = spec.lastIndexOf("@");
			// Without an "@" the whole spec is the host and user and password stay null; for
			// example "u/a/b@x@h" yields user "u", password "a/b@x" and host "h".
			String credentials = null;
			host = spec;
			if (at >= 0) {
				credentials = spec.substring(0, at);
				host = spec.substring(at + 1);
			}
			user = null;
			password = null;
			if (credentials != null) {
				// The limit of 2 keeps any later slashes in the password; credentials without a
				// slash give a user and a null password.
				String[] chunks = credentials.split("/", 2);
				user = chunks[0];
				if (chunks.length == 2) {
					password = chunks[1];
				}
			}
		}

		/**
		 * Reverses the parsing constructor: user, then "/password" if set, then "@" only when
		 * something came before, then the host.
		 */
		public String getLocation() {
			String spec = "";
			if (user != null)
				spec += user;
			if (password != null)
				spec += "/" + password;
			if (spec.length() > 0)
				spec += "@";
			spec += host;
			return spec;
		}

		@Override
		public boolean equals(Object o) {
			boolean res = false;
			if (o instanceof FTPServer) {
				FTPServer other = (FTPServer) o;
				if (other.host.equals(host)) {
					if (user == null && other.user == null || user != null && user.equals(other.user)) {
						if (password == null && other.password == null
								|| password != null && password.equals(other.password)) {
							res = true;
						}
					}
				}
			}
			return res;
		}
	}

	public FTPRootHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public List<VirtualFile> list(VirtualFile path) {
		List<VirtualFile> list = new ArrayList<>();
		// This entry has no container and its path ends in ADD_SERVER_ENTRY, which is what
		// isAddServerEntry tests.
		VirtualFile addServer = new VirtualFile(ROOT_FTP, null, ADD_SERVER_ENTRY);
		addServer.setFriendlyName("Add new server...");
		addServer.setIconResourceId(R.drawable.ic_add_box_white_36dp);
		addServer.setSize(-1);
		list.add(addServer);
		// Reloading on every listing picks up whatever is currently stored in preferences.
		loadFTPServers();
		List<FTPServer> servers = new ArrayList<>();
		servers.addAll(knownServers.values());
		// Ordered by friendly name with String.compareTo, which is case sensitive.
		Collections.sort(servers, new Comparator<FTPServer>() {

			@Override
			public int compare(FTPServer lhs, FTPServer rhs) {
				return lhs.name.compareTo(rhs.name);
			}
		});
		for (FTPServer server : servers) {
			list.add(createVirtualFileForServer(server));
		}
		return list;
	}

	public static boolean isAddServerEntry(VirtualFile vf) {
		// Only the path suffix is checked, not the type or container.
		return vf.getPath().endsWith("/" + ADD_SERVER_ENTRY);
	}

	private SharedPreferences getPreferences() {
		return activity.getSharedPreferences("ftpservers", Context.MODE_PRIVATE);
	}

	private void loadFTPServers() {
		knownServers.clear();
		SharedPreferences prefs = getPreferences();
		String jsonServers = prefs.getString(PREF_KEY_SERVERS, null);
		if (jsonServers != null) {
			try {
				JSONArray arr = new JSONArray(jsonServers);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					String spec = obj.getString("spec");
					String id = obj.getString("id");
					String name = obj.getString("name");
					FTPServer server = new FTPServer(spec);
					server.id = id;
					server.name = name;
					knownServers.put(id, server);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void saveFTPServers() {
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		JSONArray arr = new JSONArray();
		// The whole stored array is rewritten from the in-memory map; a server that fails to
		// serialize is left out, and commit writes synchronously.
		for (FTPServer server : knownServers.values()) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("name", server.name);
				obj.put("id", server.id);
				obj.put("spec", server.getLocation());
				arr.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		edit.putString(PREF_KEY_SERVERS, arr.toString());
		edit.commit();
	}

	/**
	 * An existing id replaces that server, while a name already used by a different id is
	 * rejected. A null id gets a new one from the current time in milliseconds. The map should
	 * already be loaded by list, since the save overwrites stored servers with only what is in
	 * memory.
	 */
	public void addFTPServer(String id, String host, String user, String password, String friendlyName) throws Exception {
		for (FTPServer server : knownServers.values()) {
			if (server.name.equals(friendlyName)) {
				if (!server.id.equals(id))
					throw new Exception("Server name already exists");
			}
		}
		if (id == null)
			id = "" + System.currentTimeMillis();
		FTPServer server = new FTPServer(host, user, password);
		server.name = friendlyName;
		server.id = id;
		knownServers.put(id, server);
		saveFTPServers();
	}

	@Override
	public boolean canSort(VirtualFile path) {
		return false;
	}

	@Override
	public VirtualFile getParentStorage(VirtualFile path) {
		return null;
	}

	@Override
	public long getFreeSpace(VirtualFile path) {
		return -1;
	}

	@Override
	public long getTotalSpace(VirtualFile path) {
		return -1;
	}

	@Override
	public VirtualFile getStorage(VirtualFile path) {
		// The container of a server path is its id, as set in createVirtualFileForServer; each
		// match returns a newly built VirtualFile.
		String id = path.getContainer();
		if (id == null)
			return null;
		for (FTPServer server : knownServers.values()) {
			if (server.id.equals(id)) {
				return createVirtualFileForServer(server);
			}
		}
		return null;
	}

	private VirtualFile createVirtualFileForServer(FTPServer server) {
		// A server root uses the id as its container and "/" as its path.
		VirtualFile vf = new VirtualFile(ROOT_FTP, server.id, "/");
		vf.setFriendlyName(server.name);
		vf.setIconResourceId(R.drawable.ic_ftp_white_36dp);
		vf.setIsDirectory(true);
		vf.setCanRead(true);
		vf.setCanWrite(true);
		vf.setSize(-1);
		return vf;
	}
}
