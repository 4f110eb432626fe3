/*
 * Builds a fixed lookup that pairs companion objects of scenes, actors and behaviors with a
 * YoScriptCondition, and exposes it through a single instance. The static initializer runs once,
 * when the class loads, and calls condition for every pair. condition takes each argument either
 * as given or from a default condition, depending on the mask bit for that argument, so the
 * arguments and the mask must agree. Callers reach the map only through getProfiles, and nothing
 * here changes it after loading.
 */
package app.walk;

import app.dog.AppleTreeActor;
import app.dog.ArtistActor;
import app.dog.BasketScene;
import app.dog.BenchFullBehavior;
import app.dog.BenchSitBehavior;
import app.dog.CreatureIdleBehavior;
import app.dog.DiggingActor;
import app.dog.DogCreature;
import app.dog.DuckSwimmingState;
import app.dog.Fisherman;
import app.dog.MiniSceneBehavior;
import app.dog.MowerScene;
import app.dog.PeepScene;
import app.dog.ShamanScene;
import app.dog.Skater;
import app.dog.SkiActor;
import app.dog.SledScene;
import app.dog.SnowmanActor;
import app.dog.SunbatheBehavior;
import app.dog.WellBehavior;
import app.dog.WinterFishingScene;
import app.dog.WoodcutterCreature;
import app.dog.WorkoutCharacter;
import app.skel.PastureHorse;
import app.vehicles.TractorActor;
import bird.Bird;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import game.fetch.FetchGameBehavior;
import kotlin.ranges.IntRange;
import pasture.PastureAnimal;

import java.util.List;
import java.util.Map;

import yo.lib.mp.model.location.climate.SeasonMap;

public final class ClimateProfiles {
    /**
     * The only instance, because the constructor is private; getProfiles reads the static map, so
     * every caller sees the same data.
     */
    public static final ClimateProfiles INSTANCE = new ClimateProfiles();
    /**
     * Keys are Companion objects and values are YoScriptCondition instances, both typed as Object.
     * ArtistActor and AppleTreeActor are each written twice, each time with the all-default mask
     * 127. The repeated pairs therefore carry equal conditions, and whichever one the map keeps
     * gives the same result.
     */
    private static final Map<Object, Object> profiles;

    static {
        // Pairs are built with TuplesKt.to and collected into one map by MapsKt.mapOf; a companion
        // key that appears twice keeps only one entry. condition takes a season list, a weather
        // list, two IntRanges, three flags and an int mask. The mask changes with
        // which arguments are left null or false: 127 where all are defaults, 126 where only the
        // first is given. Any change to the arguments needs a matching change to the mask.
        profiles = MapsKt.mapOf(TuplesKt.to(AppleTreeActor.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(Fisherman.Companion, condition(CollectionsKt.listOf(new String[]{"summer", "naked", "spring"}), null, null, null, false, false, false, 126))
                , TuplesKt.to(BenchFullBehavior.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(BenchSitBehavior.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(DiggingActor.Companion, condition(
                        CollectionsKt.minus(SeasonMap.SEASONS, "winter")
                        , null, null, null, false, false, false, 126))
                , TuplesKt.to(DogCreature.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(PeepScene.Companion, condition(CollectionsKt.minus(SeasonMap.SEASONS, "winter"), null, null, null, true, false, false, 110))
                , TuplesKt.to(ArtistActor.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(SkiActor.Companion, condition(CollectionsKt.listOf("winter"), null, null, null, false, true, false, 94))
                , TuplesKt.to(MowerScene.Companion, condition(CollectionsKt.listOf(new String[]{"summer", "autumn"}), null, null, null, false, false, false, 126))
                , TuplesKt.to(BasketScene.Companion, condition(CollectionsKt.listOf(new String[]{"summer", "autumn"}), null, null, null, false, false, false, 126))
                , TuplesKt.to(Skater.Companion, condition(CollectionsKt.listOf("winter"), null, null, null, false, true, false, 94))
                , TuplesKt.to(ArtistActor.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(ShamanScene.Companion, condition(CollectionsKt.minus(SeasonMap.SEASONS, "winter")
                        , CollectionsKt.listOf("clear"), null, null, true, false, false, 76))
                , TuplesKt.to(AppleTreeActor.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(SledScene.Companion, condition(CollectionsKt.listOf("winter"), null, null, null, false, true, false, 94))
                , TuplesKt.to(SnowmanActor.Companion, condition(
                        CollectionsKt.listOf("winter")
                        , null, new IntRange(-10, Integer.MAX_VALUE), null, false, true, false, 90))
                , TuplesKt.to(SunbatheBehavior.Companion, condition(
                        CollectionsKt.listOf(new String[]{"spring", "summer", "autumn"})
                        , null, new IntRange(16, Integer.MAX_VALUE)
                        , new IntRange(10, 18), false, false, false, 18))
                , TuplesKt.to(DuckSwimmingState.Companion, condition(
                        CollectionsKt.minus(SeasonMap.SEASONS, "winter")
                        , null, null, null, false, false, false, 126))
                , TuplesKt.to(CreatureIdleBehavior.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(MiniSceneBehavior.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(WellBehavior.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(WinterFishingScene.Companion, condition(CollectionsKt.listOf("winter")
                        , null, null, null, true, true, false, 78))
                , TuplesKt.to(WoodcutterCreature.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(WorkoutCharacter.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(PastureAnimal.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(Bird.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(FetchGameBehavior.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(PastureHorse.Companion, condition(null, null, null, null, false, false, false, 127))
                , TuplesKt.to(TractorActor.Companion, condition(null, null, null, null, false, false, false, 127)));
    }

    /**
     * Returns the same map instance on every call, built once in the static initializer.
     */
    public final Map<Object, Object> getProfiles() {
        return profiles;
    }

    /**
     * A condition of the arguments where each bit of the mask set takes that argument's default
     * instead: bit 0 seasons, 1 clouds, 2 temp, 3 hour, 4 ignoreNight, 5 ignorePrecip, 6
     * ignoreOvercast.
     */
    private static YoScriptCondition condition(List<?> seasons, List<?> clouds, IntRange temp, IntRange hour,
            boolean ignoreNight, boolean ignorePrecip, boolean ignoreOvercast, int mask) {
        // A freshly built default condition, used only through its getters to supply the value for
        // each argument whose mask bit is set. With mask 127 every field comes from d, so the
        // result matches a default condition.
        YoScriptCondition d = new YoScriptCondition();
        // Example with SnowmanActor's mask 90 (64+16+8+2). Clouds, hour, ignoreNight and
        // ignoreOvercast come from d. Seasons ["winter"], temp -10..Integer.MAX_VALUE and
        // ignorePrecip true come from the arguments.
        return new YoScriptCondition(
                (mask & 1) != 0 ? d.getSeasons() : seasons,
                (mask & 2) != 0 ? d.getClouds() : clouds,
                (mask & 4) != 0 ? d.getTemp() : temp,
                (mask & 8) != 0 ? d.getHour() : hour,
                (mask & 16) != 0 ? d.getIgnoreNight() : ignoreNight,
                (mask & 32) != 0 ? d.getIgnorePrecip() : ignorePrecip,
                (mask & 64) != 0 ? d.getIgnoreOvercast() : ignoreOvercast);
    }

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private ClimateProfiles() {}
}
