package com.jalvedex.view;

import org.json.JSONObject;

/**
 * A native view that a page configures from a JSON context (PPYWebScript.viewConfig_type_json_).
 */
public interface JsonConfigurable {
  void refreshWithCtx(JSONObject ctx);
}
