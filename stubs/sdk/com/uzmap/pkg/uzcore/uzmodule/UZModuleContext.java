package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the engine SDK's call context: the script's params in, and the result that the
 * module hands back kept for whoever made the context.
 */
public class UZModuleContext {

	private final JSONObject params;
	public JSONObject ret;
	public JSONObject err;

	public UZModuleContext(JSONObject params) {
		this.params = params;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public String optString(String name, String defaultValue) {
		return params.optString(name, defaultValue);
	}

	public int optInt(String name, int defaultValue) {
		return params.optInt(name, defaultValue);
	}

	public JSONObject optJSONObject(String name) {
		return params.optJSONObject(name);
	}

	public void success(JSONObject ret) {
		this.ret = ret;
	}

	public void error(JSONObject ret, JSONObject err, boolean delete) {
		this.ret = ret;
		this.err = err;
	}
}
