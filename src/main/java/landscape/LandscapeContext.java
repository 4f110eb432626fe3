package landscape;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.Task;
import yo.lib.mp.model.landscape.LandscapeViewInfo;
import yo.lib.mp.model.location.moment.Day;
import yo.lib.mp.model.location.moment.Moment;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.moment.MomentModelDelta;
import yo.lib.mp.model.weather.MomentWeather;

/**
 * The live context of a landscape: the moment and weather of its location, the light they give
 * and the colour transforms it makes at a distance, the season, the wind speed and the mode.
 * Changes are dispatched by onChange with a LandscapeContextDelta.
 */
public class LandscapeContext {
    public final rs.lib.mp.event.TypedSignal<rs.lib.mp.event.DeltaEvent> onChange = new rs.lib.mp.event.TypedSignal<>();
    private final MomentModel momentModel;
    private final LandscapeViewInfo info;
    private final Lighting lighting = new Lighting();
    private int mode;
    private boolean parallaxEnabled = true;
    private final LandscapeStage stage = new LandscapeStage();
    private final LandscapeCalendar calendar;
    private final Holiday holiday;
    private final CrowdStats crowdStats = new CrowdStats();
    /**
     * The moment model dispatches MomentModelDelta; any other value fails the cast.
     */
    private final EventListener<Object> momentListener = value -> onMomentChange((MomentModelDelta) value);

    public LandscapeContext(MomentModel momentModel, LandscapeViewInfo info) {
        this.momentModel = momentModel;
        this.info = info;
        // Light and holiday are read before the listener is added, so the first change sees
        // correct state.
        lighting.update(momentModel);
        calendar = new LandscapeCalendar(momentModel);
        holiday = new Holiday(calendar);
        holiday.update();
        // dispose() removes this same listener object; a context that is never disposed stays
        // registered.
        momentModel.getOnChange().add(momentListener);
    }

    public MomentModel getMomentModel() { return momentModel; }
    public Moment getMoment() { return momentModel.getMoment(); }
    public MomentWeather getWeather() { return momentModel.getWeather(); }
    public Day getDay() { return momentModel.getDay(); }
    public String getSeasonId() { return momentModel.getDay().getSeasonId(); }
    public LandscapeViewInfo getInfo() { return info; }
    public Lighting getLighting() { return lighting; }
    public Lighting getSunInfo() { return lighting; }
    public int getMode() { return mode; }
    public LandscapeStage getStage() { return stage; }
    public LandscapeCalendar getCalendar() { return calendar; }
    public Holiday getHoliday() { return holiday; }
    public CrowdStats getCrowdStats() { return crowdStats; }
    public void setMode(int value) { mode = value; }
    public boolean isParallaxEnabled() { return parallaxEnabled; }
    public void setParallaxEnabled(boolean value) { parallaxEnabled = value; }

    /** m/s; 0 while the weather does not tell it. */
    public float getWindSpeed() {
        return getWeather().getWind().getSpeed().getSafeValue();
    }

    /** The landscape's textures are placeholders: there is nothing to load, so the task is done on start. */
    public Task getTextureLoadTask() {
        return new Task();
    }

    public void apply(float[] ct, float distance) {
        apply(ct, distance, null);
    }

    /**
     * Fills the colour transform with the light of the moment at the distance: by day the far is
     * hazed toward the sky, at night all is dark blue. With the key "light" it is the glow of a
     * lamp, which shines the same by day and night.
     */
    public void apply(float[] ct, float distance, String key) {
        // The lamp glow ignores distance and night: multipliers 1, 0.9, 0.6 and offsets 0.15, 0.1,
        // 0.
        if ("light".equals(key)) {
            set(ct, 1f, 0.9f, 0.6f, 0.15f, 0.1f, 0f);
            return;
        }
        if (lighting.isNight()) {
            set(ct, 0.25f, 0.28f, 0.4f, 0f, 0f, 0f);
            return;
        }
        // Haze is capped at 0.2 from distance 1500 on; at 750 it is 0.1, giving rgb 0.9 and
        // offsets 0.055, 0.07, 0.09.
        float haze = Math.min(distance / 3000f, 0.5f) * 0.4f;
        set(ct, 1f - haze, 1f - haze, 1f - haze, 0.55f * haze, 0.7f * haze, 0.9f * haze);
    }

    private static void set(float[] ct, float r, float g, float b, float or, float og, float ob) {
        // The layout is four multipliers (r, g, b, a) then four offsets; alpha always keeps
        // multiplier 1 and offset 0.
        ct[0] = r; ct[1] = g; ct[2] = b; ct[3] = 1f;
        ct[4] = or; ct[5] = og; ct[6] = ob; ct[7] = 0f;
    }

    private void onMomentChange(MomentModelDelta delta) {
        boolean lightChanged = lighting.update(momentModel);
        holiday.update();
        // The light flag is set on a full change or whenever the lighting read differently.
        onChange.dispatch(new LandscapeContextDelta(delta.getAll(), delta.getAll() || lightChanged, delta.getWeather(), delta));
    }

    /** The context under its settings spelling (settings.day.seasonId). */
    public LandscapeContext getSettings() { return this; }
    public Day getSeasonState() { return getDay(); }

    private rs.lib.mp.pixi.MpPixiRenderer renderer;

    /** The renderer the landscape of this context draws with. */
    public rs.lib.mp.pixi.MpPixiRenderer getRenderer() { return renderer; }
    public void setRenderer(rs.lib.mp.pixi.MpPixiRenderer value) { renderer = value; }

    /** Reads the light of the moment again. */
    public void invalidate() {
        lighting.update(momentModel);
    }

    public void dispose() {
        momentModel.getOnChange().remove(momentListener);
    }

    /** The light of the moment: night while the sun is below the horizon. */
    public static class Lighting {
        private boolean night;
        private double sunElevation;
        private float localHour;

        public boolean isNight() { return night; }
        public double getSunElevation() { return sunElevation; }

        /** 0 in the dark night, 1 in full day; it rises while the sun climbs from -6 to 6 degrees. */
        public float getLevel() {
            // Example: elevation -6 gives 0, 0 gives 0.5, and 6 or above gives 1.
            return (float) Math.max(0, Math.min(1, (sunElevation + 6) / 12));
        }

        /** The evening hour when the sun stands low, under 10 degrees, and has not yet set. */
        public boolean isSunsetWatchingTime() {
            // The hour of 12 or later rules out the morning: 17h at 5 degrees is true, 8h at 5
            // degrees is false.
            return localHour >= 12f && sunElevation >= 0 && sunElevation < 10;
        }

        /** Returns true when the light changed. */
        boolean update(MomentModel model) {
            boolean wasNight = night;
            double was = sunElevation;
            night = model.astro.isNight();
            sunElevation = model.astro.getSunElevation();
            localHour = model.getMoment().getLocalRealHour();
            // Elevation is compared exactly, so any change in it counts as a light change.
            return wasNight != night || was != sunElevation;
        }
    }
}
