/** Stand-in for Forge's Event: base class of posted events. */
package net.minecraftforge.eventbus.api;

public class Event {
}
