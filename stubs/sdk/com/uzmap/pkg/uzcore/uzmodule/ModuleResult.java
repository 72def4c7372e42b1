package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the engine SDK's result of a synchronous method, which goes back to the script.
 */
public class ModuleResult {

	private final JSONObject result;

	public ModuleResult(JSONObject result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return result.toString();
	}
}
