package app.walk;

import app.cat.CatCreature;
import app.cow.CowCreature;
import app.dog.BasketScene;
import app.dog.BearCreature;
import app.dog.BenchFullBehavior;
import app.dog.BenchSitBehavior;
import app.dog.ChickenCreature;
import app.dog.CreatureIdleBehavior;
import app.dog.DiggingActor;
import app.dog.DogCreature;
import app.dog.DuckSwimmingState;
import app.dog.GoatCreature;
import app.dog.HorseCreature;
import app.dog.MiniSceneBehavior;
import app.dog.MowerScene;
import app.dog.ParrotCreature;
import app.dog.PigCreature;
import app.dog.PonyCreature;
import app.dog.RabbitCreature;
import app.dog.ScarecrowActor;
import app.dog.SheepCreature;
import app.dog.SunbatheBehavior;
import app.dog.TurtleCreature;
import app.dog.WellBehavior;
import app.dog.WinterFishingScene;
import app.dog.WoodcutterCreature;
import app.dog.WorkoutCharacter;
import app.skel.PastureHorse;
import app.vehicles.TractorActor;
import bird.Bird;
import f3.v_2;
import g3.k0_2;
import g3.p_2;
import game.fetch.FetchGameBehavior;
import x3.i_2;

import java.util.Map;

import yo.lib.mp.model.location.climate.SeasonMap;

/**
 * Holds one script condition per creature or scene companion key.
 */
public final class ClimateProfiles {
    public static final ClimateProfiles INSTANCE = new ClimateProfiles();
    private static final Map profiles;

    static {
        // Pairs are built with v_2.a and collected into one map by k0_2.j; a companion key that
        // appears twice keeps only one entry. ScriptCondition takes a season list, a weather list,
        // two i_2 ranges, three flags, an int mask and a trailing null. The mask changes with
        // which arguments are left null or false: 127 where all are defaults, 126 where only the
        // first is given. Any change to the arguments needs a matching change to the mask.
        profiles = k0_2.j(v_2.a(ScarecrowActor.COMPANION, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(PonyCreature.COMPANION, new ScriptCondition(p_2.n(new String[]{"summer", "naked", "spring"}), null, null, null, false, false, false, 126, null))
                , v_2.a(BenchFullBehavior.COMPANION, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(BenchSitBehavior.COMPANION, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(DiggingActor.companion4, new ScriptCondition(
                        p_2.Y(SeasonMap.SEASONS, "winter")
                        , null, null, null, false, false, false, 126, null))
                , v_2.a(DogCreature.companion5, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(BearCreature.COMPANION, new ScriptCondition(p_2.Y(SeasonMap.SEASONS, "winter"), null, null, null, true, false, false, 110, null))
                , v_2.a(RabbitCreature.COMPANION, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(ParrotCreature.COMPANION, new ScriptCondition(p_2.d("winter"), null, null, null, false, true, false, 94, null))
                , v_2.a(MowerScene.companion6, new ScriptCondition(p_2.n(new String[]{"summer", "autumn"}), null, null, null, false, false, false, 126, null))
                , v_2.a(BasketScene.companion7, new ScriptCondition(p_2.n(new String[]{"summer", "autumn"}), null, null, null, false, false, false, 126, null))
                , v_2.a(HorseCreature.COMPANION, new ScriptCondition(p_2.d("winter"), null, null, null, false, true, false, 94, null))
                , v_2.a(TurtleCreature.COMPANION, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(PigCreature.COMPANION, new ScriptCondition(p_2.Y(SeasonMap.SEASONS, "winter")
                        , p_2.d("clear"), null, null, true, false, false, 76, null))
                , v_2.a(GoatCreature.COMPANION, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(SheepCreature.COMPANION, new ScriptCondition(p_2.d("winter"), null, null, null, false, true, false, 94, null))
                , v_2.a(ChickenCreature.COMPANION, new ScriptCondition(
                        p_2.d("winter")
                        , null, new i_2(-10, Integer.MAX_VALUE), null, false, true, false, 90, null))
                , v_2.a(SunbatheBehavior.Companion, new ScriptCondition(
                        p_2.n(new String[]{"spring", "summer", "autumn"})
                        , null, new i_2(16, Integer.MAX_VALUE)
                        , new i_2(10, 18), false, false, false, 18, null))
                , v_2.a(DuckSwimmingState.COMPANION, new ScriptCondition(
                        p_2.Y(SeasonMap.SEASONS, "winter")
                        , null, null, null, false, false, false, 126, null))
                , v_2.a(CreatureIdleBehavior.Companion, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(MiniSceneBehavior.Companion, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(WellBehavior.Companion, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(WinterFishingScene.COMPANION, new ScriptCondition(p_2.d("winter")
                        , null, null, null, true, true, false, 78, null))
                , v_2.a(WoodcutterCreature.companion2, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(WorkoutCharacter.companion3, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(CowCreature.COMPANION, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(Bird.companion, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(CatCreature.COMPANION, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(FetchGameBehavior.Companion2, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(PastureHorse.companion, new ScriptCondition(null, null, null, null, false, false, false, 127, null))
                , v_2.a(TractorActor.COMPANION, new ScriptCondition(null, null, null, null, false, false, false, 127, null)));
    }

    /**
     * Returns the shared map itself, not a copy.
     */
    public final Map getProfiles() {
        return profiles;
    }

    private ClimateProfiles() {}
}
