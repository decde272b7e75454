/** Stand-in for Forge's ModLoadingContext: the context of the mod being constructed (configs, mod event bus). */
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    /** Set by ModLoader for each mod it constructs. */
    static ModLoadingContext current = new ModLoadingContext("minecraft");

    final String modId;
    final List<ModConfig> configs = new ArrayList<>();
    private final IEventBus modEventBus = new IEventBus() {
        private final List<Consumer<? super Event>> listeners = new ArrayList<>();

        @SuppressWarnings("unchecked")
        @Override public <T extends Event> void addListener(Consumer<T> listener) {
            listeners.add((Consumer<? super Event>) listener);
        }

        /** Every listener sees the event; one that takes another event type fails its cast and is skipped. */
        @Override public void post(Event event) {
            for (Consumer<? super Event> l : List.copyOf(listeners)) {
                try {
                    l.accept(event);
                } catch (ClassCastException wrongType) {
                    // listener for another event type
                }
            }
        }
    };

    ModLoadingContext(String modId) {
        this.modId = modId;
    }

    public static ModLoadingContext get() { return current; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId));
    }

    /** Host: the event bus of this mod (FMLJavaModLoadingContext hands it out). */
    public IEventBus modEventBus() { return modEventBus; }
}
