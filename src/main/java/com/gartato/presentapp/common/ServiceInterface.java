/*
 * Callbacks for a background job: reply data on success, or failure.
 */
package com.gartato.presentapp.common;

import org.json.JSONObject;

public interface ServiceInterface {
    void HandleData(JSONObject JsonData);
    void HandleException();
}
