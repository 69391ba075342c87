package app.core;

/**
 * The start of a session.
 */
public final class LaunchEvent extends StatsEventBase implements ResultCallback
{
}
