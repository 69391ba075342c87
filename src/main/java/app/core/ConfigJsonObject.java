/*
 * An empty JSON object that stores its config source and stats record, and passes itself to the
 * record's accept on construction.
 */
package app.core;

import org.json.JSONObject;

final class ConfigJsonObject extends JSONObject
{
	private StatsRecord receiver;
	private ConfigSource configSource;

	ConfigJsonObject(ConfigSource source, StatsRecord receiver)
	{
		super();
		this.configSource = source;
		this.receiver = receiver;
		this.receiver.accept(this);
	}
}
