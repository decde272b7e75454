/*
 * Builds the client config spec and answers item questions for the render hooks from it. The
 * static block defines every value on one builder and then builds CLIENT_SPEC, which the
 * constructor registers on the client only, together with a reload listener from ArmorClientHooks.
 * info() turns an item's registry id into an ItemInfo of flags taken from five config lists, and
 * drops its whole cache when any of those list instances changes. PairCache applies the same
 * identity check to a "main=secondary" list and resolves the main item's id through info().
 * dualAwareOffhand also goes through info() to decide which stack counts as the off-hand.
 */
package com.belromex.efn_fp_mesh;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client config and shared item lookups for drawing Epic Fight mesh weapons and armour as 3D
 * models outside Epic Fight battle mode.
 */
@Mod(EfnFpMeshMod.MODID)
public class EfnFpMeshMod {
    public static final String MODID = "efn_fp_mesh";

    /** How a dual-hand weapon is worn on the body (Enhanced Equipment Display). */
    public enum DualMode { BACK, HIPS }

    /**
     * Assigned last in the static block, after every define call, so the spec it holds contains
     * every value below.
     */
    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.DoubleValue SCALE;
    public static final ForgeConfigSpec.DoubleValue THIRD_PERSON_SCALE;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> IGNORE_SHEATH;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DUAL_HAND_ITEMS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> EXTRA_PIECES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ARM_MOUNT_ITEMS;
    public static final ForgeConfigSpec.DoubleValue ARM_MOUNT_BLADE_BACK;
    public static final ForgeConfigSpec.DoubleValue ARM_MOUNT_BLADE_ALONG;
    public static final ForgeConfigSpec.BooleanValue ARM_MOUNT_SWING_SIDE;
    public static final ForgeConfigSpec.DoubleValue FP_ARM_OPACITY;
    public static final ForgeConfigSpec.BooleanValue BC_DUAL_WIELD;
    public static final ForgeConfigSpec.BooleanValue ARMOR_ENABLED;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MESH_ARMOR_ITEMS;
    public static final ForgeConfigSpec.BooleanValue BODY_ENABLED;
    /**
     * Read by EedAnchors.apply on each call, so a change to eedEpicFightRestPose applies from the
     * next rendered piece of gear.
     */
    public static final ForgeConfigSpec.BooleanValue EED_EF_SAME_AS_VANILLA;
    public static final ForgeConfigSpec.BooleanValue EED_EF_FORCE_VISIBLE;
    // Enhanced Equipment Display integration.
    public static final ForgeConfigSpec.DoubleValue BODY_SCALE;
    public static final ForgeConfigSpec.DoubleValue BODY_DUAL_SPACING;
    public static final ForgeConfigSpec.EnumValue<DualMode> BODY_DUAL_MODE;
    public static final ForgeConfigSpec.DoubleValue BODY_DUAL_HEIGHT;
    public static final ForgeConfigSpec.BooleanValue BODY_DUAL_FLIP_TIP;
    public static final ForgeConfigSpec.DoubleValue BODY_DUAL_HIP_X;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BODY_HIP_ITEMS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BODY_BACK_ITEMS;
    public static final ForgeConfigSpec.DoubleValue BODY_HIP_TILT;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BODY_FLIP_FRONT_BACK;
    public static final ForgeConfigSpec.DoubleValue BODY_CLAW_HIP_X;
    public static final ForgeConfigSpec.BooleanValue BODY_DUAL_SWAP;
    /**
     * Defined last in the static block, so it is the last entry the spec holds.
     */
    public static final ForgeConfigSpec.BooleanValue DEBUG;

    static {
        // Each static final field must be assigned exactly once in this block, and the builder
        // keeps the values in the order they are defined here, not in the order the fields are
        // declared.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        ENABLED = b.comment("Render Epic Fight mesh weapons as 3D in the hand outside Epic Fight battle mode.")
                .define("enabled", true);
        // defineInRange bounds the value to 0.1 through 3.0; at the default of 0.7 the
        // first-person weapon is drawn at seven tenths of the model's size.
        SCALE = b.comment("Size of the 3D weapon in first person (vanilla hand / Punchy). 1.0 = the model's real size.")
                .defineInRange("scale", 0.7, 0.1, 3.0);
        THIRD_PERSON_SCALE = b.comment("Size of the 3D weapon when viewed in third person (F5). 1.0 = the model's real size.")
                .defineInRange("thirdPersonScale", 1.0, 0.1, 3.0);
        // The validator accepts only String elements, and defineListAllowEmpty lets the list be
        // empty, which turns the feature off.
        IGNORE_SHEATH = b
                .comment("Items whose sheath is never rendered (only the bare blade is drawn). 'namespace:path'.")
                .defineListAllowEmpty("ignoreSheathItems", List.of(
                        "efn:sword_of_pioneer", "efn:kusabimaru", "efn:hf_blade",
                        "efn:hf_murasama", "efn:yamato_dmc4", "efn:yamato_dmc", "efn:co_tachi"),
                        o -> o instanceof String);
        DUAL_HAND_ITEMS = b.comment("Items whose mesh holds one piece per hand (left/right joints): right piece in the main hand,",
                        "left piece shifted to the (empty) other hand. 'namespace:path'.")
                .defineListAllowEmpty("dualHandItems", List.of("efn:nf_claw", "efn:nf_dual_sword"), o -> o instanceof String);
        // The validator rejects any entry without '='. PairCache.resolve also skips an entry whose
        // '=' is its first character, because it needs a non-empty main id.
        EXTRA_PIECES = b.comment("Items that Epic Fight draws as two models (weapon on the tool joint + a second model on the hand joint).",
                        "Outside battle mode the hand only draws the first one; this also draws the second, worn on the arm like in battle mode.",
                        "Format \"namespace:item=namespace:second_item\". Empty list = off. Third-person hand frames only (Better Combat swings, Punchy, F5).")
                .defineListAllowEmpty("extraPieceItems", List.of("wom:moonless=wom:moonless_handle"),
                        o -> o instanceof String && ((String) o).contains("="));
        // Uses the same "main=second" format as extraPieceItems, so a PairCache can resolve it the
        // same way.
        ARM_MOUNT_ITEMS = b.comment("Items worn on the arm (Weapons of Miracles' Moonless): in the vanilla / Better Combat / F5 player-model hand the blade and the",
                        "second model (handle) are drawn fixed to the arm part itself - blade parallel to the arm and under it, handle across the hand - so they follow",
                        "every arm motion at a constant angle relative to the arm. Format \"main_item=second_item\". Main hand only. Empty list = off.")
                .defineListAllowEmpty("armMountItems", List.of("wom:moonless=wom:moonless_handle"),
                        o -> o instanceof String && ((String) o).contains("="));
        ARM_MOUNT_BLADE_BACK = b.comment("armMountItems: extra distance of the blade behind the arm (the side that faces down when the arm is raised), in blocks.",
                        "Default 0.257 = the offset Epic Fight's own Moonless animations give the tool joint. Smaller = closer to / inside the arm.")
                .defineInRange("armMountBladeBack", 0.257, -0.5, 1.0);
        ARM_MOUNT_BLADE_ALONG = b.comment("armMountItems: slides the blade along the arm, in blocks (+ = towards the hand and beyond, - = towards the shoulder).")
                .defineInRange("armMountBladeAlong", 0.0, -2.0, 2.0);
        ARM_MOUNT_SWING_SIDE = b.comment("armMountItems: while a Better Combat swing is playing the blade swings out to the outer (right) side of the arm, still parallel to it",
                        "(plate wide across the arm, thin front-to-back), instead of lying behind it. It glides there and back in about",
                        "a tenth of a second. Only for your own character. false = always lie along the arm.")
                .define("armMountSwingSide", true);
        FP_ARM_OPACITY = b.comment("Opacity of the first-person arms Better Combat / Player Animator shows during a swing (the 'show arms in first person' option).",
                        "1.0 = solid (vanilla look), lower = see-through, 0.05 = almost invisible.")
                .defineInRange("firstPersonArmOpacity", 1.0, 0.05, 1.0);
        BC_DUAL_WIELD = b.comment("Better Combat: treat dualHandItems as if the same weapon were held in both hands",
                        "(alternating main/off hand swings, dual-wield damage rules). Needs Better Combat.")
                .define("betterCombatDualWield", true);
        // ---- Enhanced Equipment Display ----
        BODY_ENABLED = b.comment("Enhanced Equipment Display: draw Epic Fight mesh weapons as 3D where the mod shows weapons on your body.")
                .define("enhancedEquipmentDisplay3D", true);
        // Off by default, so Epic Fight renders use the original Enhanced Equipment Display anchor
        // unless the user turns this on.
        EED_EF_SAME_AS_VANILLA = b.comment("Enhanced Equipment Display in Epic Fight battle mode: pin the gear to the standing (rest) pose of the body,",
                        "like the vanilla layer, instead of following the animated Epic Fight bones. Off = gear bends and turns with the body.")
                .define("eedEpicFightRestPose", false);
        EED_EF_FORCE_VISIBLE = b.comment("Enhanced Equipment Display in Epic Fight battle mode: draw the gear even when Epic Fight hides the vanilla model parts it is attached to.")
                .define("eedEpicFightForceVisible", true);
        BODY_SCALE = b.comment("Size of the 3D weapon on the body (1.0 = real model size). The Enhanced Equipment Display scale slider",
                        "multiplies this.")
                .defineInRange("bodyScale", 1.0, 0.1, 3.0);
        BODY_DUAL_SPACING = b.comment("Distance in blocks between the two pieces of a dual-hand weapon on the body (they sit side by side, parallel).")
                .defineInRange("bodyDualSpacing", 0.3, 0.0, 2.0);
        // defineEnum accepts only the names of DualMode constants, BACK or HIPS.
        BODY_DUAL_MODE = b.comment("Where dual-hand weapons are worn: BACK = both pieces parallel and diagonal on the back (tip down towards the player's right),",
                        "HIPS = one piece on each hip. The Enhanced Equipment Display slot position is ignored for these items.")
                .defineEnum("bodyDualMode", DualMode.BACK);
        BODY_DUAL_HEIGHT = b.comment("Moves dual-hand weapons up (+) or down (-) the body, in blocks.")
                .defineInRange("bodyDualHeight", 0.0, -1.0, 1.0);
        BODY_FLIP_FRONT_BACK = b.comment("Items worn on the body turned 180 degrees about their blade (front and back swap, tip stays). 'namespace:path'.")
                .defineListAllowEmpty("bodyFlipFrontBackItems", List.of("efn:hf_murasama", "efn:hf_blade"), o -> o instanceof String);
        BODY_HIP_ITEMS = b
                .comment("Single weapons worn on the left hip at a fixed place (tip down) instead of the Enhanced Equipment Display slot. 'namespace:path'.")
                .defineListAllowEmpty("bodyHipItems", List.of("efn:kusabimaru"), o -> o instanceof String);
        BODY_HIP_TILT = b.comment("bodyHipItems: how far the weapon leans from vertical, in degrees. Negative = tip forward, positive = tip back.")
                .defineInRange("bodyHipTilt", -25.0, -90.0, 90.0);
        BODY_BACK_ITEMS = b
                .comment("Single weapons worn across the back at a fixed place instead of the Enhanced Equipment Display slot. 'namespace:path'.")
                .defineListAllowEmpty("bodyBackItems", List.of("efn:crimson_moon"), o -> o instanceof String);
        BODY_DUAL_HIP_X = b.comment("HIPS mode: distance of each piece from the body centre (blocks), twin blades etc.")
                .defineInRange("bodyDualHipX", 0.34, 0.0, 1.0);
        BODY_CLAW_HIP_X = b.comment("HIPS mode: distance of each claw from the body centre (blocks). Smaller = closer to the waist.")
                .defineInRange("bodyClawHipX", 0.24, 0.0, 1.0);
        BODY_DUAL_FLIP_TIP = b.comment("HIPS mode: flip the blade direction (tip up instead of down).")
                .define("bodyDualFlipTip", false);
        BODY_DUAL_SWAP = b.comment("Swap which piece sits on which side (left/right).")
                .define("bodyDualSwapSides", false);
        ARMOR_ENABLED = b.comment("Draw Epic Fight armour meshes (animmodels/armor) on the vanilla player model outside Epic Fight battle mode.")
                .define("meshArmorEnabled", true);
        MESH_ARMOR_ITEMS = b.comment("Armour pieces that only exist as an Epic Fight mesh and are drawn as that 3D mesh outside battle mode. 'namespace:path'.")
                .defineListAllowEmpty("meshArmorItems", List.of(
                        "efn:ruinfighter_chestplate", "efn:ruinfighter_leggings",
                        "efn:duskfire_helmet", "efn:duskfire_chestplate",
                        "efn:duskfire_leggings", "efn:duskfire_boots"),
                        o -> o instanceof String);
        DEBUG = b.comment("Log which weapon renderers get taken over and why a draw was skipped.")
                .define("debugLogging", false);
        // Any define after this call would not be part of CLIENT_SPEC.
        CLIENT_SPEC = b.build();
    }

    /** The off-hand stack, or the main-hand stack when it is a dual-hand weapon and Better Combat dual wield is on. */
    public static ItemStack dualAwareOffhand(Player player) {
        // This off-hand stack is the answer in every case except a dual-hand weapon in the main
        // hand.
        ItemStack off = player.m_21206_();
        // With betterCombatDualWield off, the real off-hand stack is returned without reading the
        // main hand.
        if (!BC_DUAL_WIELD.get())
            return off;
        ItemStack main = player.m_21205_();
        // When m_41619_ is true for the main stack, the off-hand stack is returned before info is
        // consulted.
        if (main.m_41619_())
            return off;
        // dual() is true only for a registered item whose full id is listed in dualHandItems. For
        // example, with efn:nf_claw in the main hand, the main stack is returned for both hands.
        return info(main.m_41720_()).dual() ? main : off;
    }

    /**
     * These checks read the list directly without the info cache and need an exact match on the
     * whole id, so an "_in_sheath" variant matches only if it is listed itself.
     */
    public static boolean wornOnBack(String itemId) { return BODY_BACK_ITEMS.get().contains(itemId); }
    public static boolean wornOnHip(String itemId) { return BODY_HIP_ITEMS.get().contains(itemId); }
    public static boolean flipsFrontBack(String itemId) { return BODY_FLIP_FRONT_BACK.get().contains(itemId); }

    public static boolean isDualHand(String itemId) {
        return DUAL_HAND_ITEMS.get().contains(itemId);
    }

    /**
     * Unlike ItemInfo.ignoreSheath, this does not also try the id with "_in_sheath" removed.
     */
    public static boolean ignoresSheath(String itemId) {
        return IGNORE_SHEATH.get().contains(itemId);
    }

    /** Everything the hooks need to know about one item, computed once per item per config state. */
    public record ItemInfo(ResourceLocation key, String id, String baseId, boolean inSheath,
                           boolean dual, boolean ignoreSheath, boolean meshArmor, boolean bodyFrame) {
    }

    /**
     * ConcurrentHashMap allows the lookups from any thread; each entry is valid only for the list
     * instances recorded in the fields below.
     */
    private static final Map<Item, ItemInfo> INFO = new ConcurrentHashMap<>();
    /**
     * These hold the list instances the cache was built from. They start null, so the first call
     * always clears the map and records the current lists.
     */
    private static List<?> infoDual, infoIgnore, infoArmor, infoHip, infoBack;

    public static ItemInfo info(Item item) {
        // Config lists stay the same instances until the config changes, so an identity check
        // tells when the cache must be dropped.
        List<?> dual = DUAL_HAND_ITEMS.get(), ignore = IGNORE_SHEATH.get(), armor = MESH_ARMOR_ITEMS.get();
        List<?> hip = BODY_HIP_ITEMS.get(), back = BODY_BACK_ITEMS.get();
        // A change to any one of the five lists clears every entry, including entries whose flags
        // do not depend on that list.
        if (dual != infoDual || ignore != infoIgnore || armor != infoArmor || hip != infoHip || back != infoBack) {
            INFO.clear();
            infoDual = dual;
            infoIgnore = ignore;
            infoArmor = armor;
            infoHip = hip;
            infoBack = back;
        }
        ItemInfo info = INFO.get(item);
        if (info == null) {
            // An item with no registry key gets an empty id, and the key != null test below forces
            // dual to false for it.
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            String id = key == null ? "" : key.toString();
            boolean inSheath = id.endsWith("_in_sheath");
            // Example: "efn:kusabimaru_in_sheath" loses its last ten characters and gives baseId
            // "efn:kusabimaru" with inSheath true; for an id without the suffix, baseId equals id.
            String baseId = inSheath ? id.substring(0, id.length() - "_in_sheath".length()) : id;
            // Only the full id is matched, so a sheathed variant counts as dual only if it is
            // listed under its own id.
            boolean isDual = dual.contains(id);
            // ignoreSheath matches either the full id or baseId, so listing the bare blade also
            // covers its sheathed item. meshArmor needs the exact id. bodyFrame uses isDual
            // without the key check.
            info = new ItemInfo(key, id, baseId, inSheath, key != null && isDual,
                    ignore.contains(id) || ignore.contains(baseId),
                    armor.contains(id), isDual || hip.contains(id) || back.contains(id));
            // The entry stays until the next list change clears the map.
            INFO.put(item, info);
        }
        return info;
    }

    /**
     * A "{@code main=secondary}" item-pair config list, resolved per main item and cached until the
     * config list changes.
     */
    public static final class PairCache {
        /**
         * The list setting this cache resolves; any list of "main=secondary" strings works.
         */
        private final ForgeConfigSpec.ConfigValue<List<? extends String>> config;
        /**
         * Misses are stored too, as the f_41583_ stack, so resolve runs only once per item until
         * the list changes.
         */
        private final Map<Item, ItemStack> map = new HashMap<>();
        /**
         * The list instance the map was built from; null until the first get.
         */
        private List<? extends String> source;

        public PairCache(ForgeConfigSpec.ConfigValue<List<? extends String>> config) {
            this.config = config;
        }

        /** The configured second model for this main item, or null when there is none. */
        public ItemStack get(Item main) {
            List<? extends String> list = config.get();
            // Same identity test as info(): a new list instance means the config changed, so every
            // resolved pair is dropped.
            if (list != source) {
                map.clear();
                source = list;
            }
            ItemStack cached = map.get(main);
            if (cached == null) {
                // info(main) may itself clear the shared ItemInfo cache if one of its lists
                // changed. Its id is the full registry id, compared with the left side of each
                // entry.
                cached = resolve(info(main).id(), list);
                map.put(main, cached);
            }
            // Callers see null whenever the cached stack's m_41619_ is true, including cached
            // misses.
            return cached.m_41619_() ? null : cached;
        }

        /**
         * Returns at the first entry whose left side matches, so later entries for the same main
         * item have no effect.
         */
        private static ItemStack resolve(String mainId, List<? extends String> list) {
            for (String entry : list) {
                int eq = entry.indexOf('=');
                // Both sides are trimmed, so "wom:moonless = wom:moonless_handle" still matches.
                // Example: in "wom:moonless=wom:moonless_handle", '=' is at index 12, the left
                // side is "wom:moonless" and the right side is "wom:moonless_handle".
                if (eq > 0 && entry.substring(0, eq).trim().equals(mainId)) {
                    // A right side that does not parse gives a null target; the check below
                    // handles it.
                    ResourceLocation target = ResourceLocation.m_135820_(entry.substring(eq + 1).trim());
                    Item item = target == null ? null : ForgeRegistries.ITEMS.getValue(target);
                    // An invalid or unknown target id and one resolving to Items.f_41852_ all give
                    // f_41583_.
                    return (item == null || item == Items.f_41852_)
                            ? ItemStack.f_41583_ : new ItemStack(item);
                }
            }
            // No entry names this main item.
            return ItemStack.f_41583_;
        }
    }

    /**
     * The constructor runs on every side, and the static block has already built CLIENT_SPEC. Only
     * a client registers the config and the reload listener.
     */
    public EfnFpMeshMod() {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC);
            // addListener takes the event type from the parameter of
            // ArmorClientHooks.registerReloadListener and calls it on the mod event bus.
            FMLJavaModLoadingContext.get().getModEventBus().addListener(
                    ArmorClientHooks::registerReloadListener);
        }
    }
}
