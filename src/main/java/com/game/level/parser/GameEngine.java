/*
 * Runs the play flow of a level-based game. Levels (Test objects) are parsed from an XML resource
 * into a map keyed by id, and the engine steps through the current test's screens by index,
 * drawing each screen's buttons and labels into view arrays owned by the attached GameActivity.
 * Taps, shake readings and tilt readings arrive through handleTap, handleShake and
 * handleOrientation. These either move play on through nextScreen and failScreen, or swap images
 * and text on views already drawn, which only works after drawScene has filled imageViews and
 * textViews in item order for the same screen. A stopwatch task times each run, and on the finish
 * screen the time is compared with the stored best, saved, and submitted as OpenFeint scores and
 * achievements. The activity and scale must be set before start and drawScene, because drawing
 * dereferences the activity and every size goes through scale.
 */
package com.game.level.parser;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.level.analytics.Analytics;
import com.alrizo.tmt.R;
import com.alrizo.tmt.application.AppUtils;
import com.alrizo.tmt.application.GcTask;
import com.alrizo.tmt.application.PrefsManager;
import com.alrizo.tmt.application.SoundManager;
import com.alrizo.tmt.presentation.GameActivity;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Extends Score.SubmitToCB so the engine itself can be passed as the callback when a best time is
 * submitted to a leaderboard; onSuccess ignores the outcome.
 */
public final class GameEngine extends Score.SubmitToCB {

    /**
     * Static, so the selected test id outlives any one engine; it starts at 1 and, in string form,
     * is the key used to look the test up in the tests map.
     */
    private static int currentTestId = 1;
    /**
     * Assigned in the constructor, so getInstance returns the most recently built engine, and null
     * before any engine has been built.
     */
    private static GameEngine instance;
    private Application application;
    /**
     * Tests keyed by the string form of their id, for example "3" for test 3; filled lazily by
     * getTests through loadTests.
     */
    private HashMap tests;
    /**
     * True while the fail screen is shown. drawScene shows fail feedback for it, handleTap mutes
     * the default click, and nextScreen clears it instead of advancing.
     */
    private boolean failed;
    /**
     * Screen index that ACTION_CHECKPOINT returns to. The value 1 means no checkpoint has been
     * reached yet, which both failScreen and drawScene treat as a separate case.
     */
    private int checkpointIndex;
    /**
     * Cached test; getCurrentTest fills it from currentTestId on first use, and nextScreen and
     * setTestId replace it.
     */
    private Test currentTest;
    private StopwatchTask stopwatch;
    /**
     * tiltDirection is the direction picked from the latest reading. lastTiltDirection is the one
     * overrides were last applied for: it starts at RIGHT, and drawScene resets it to null.
     */
    private Direction tiltDirection;
    private Direction lastTiltDirection = Direction.RIGHT;
    /**
     * Index of the screen being shown. Play starts at 1, index 0 makes getCurrentScreen return
     * null, count minus 1 is the finish screen, and count is where failScreen sends play.
     */
    private int screenIndex = 1;
    /**
     * Holds -1 while no shake baseline exists; otherwise it holds the elapsedRealtime of the last
     * accepted reading.
     */
    private long lastSampleTime = -1;
    private float lastX = 0.0f, lastY = 0.0f, lastZ = 0.0f;
    /**
     * Fast shake readings counted since the last trigger; the third one fires the shake and resets
     * it to 0.
     */
    private int fastSampleCount = 0;
    /**
     * Scratch margins reused for every layout. Each use is copied into a new
     * RelativeLayout.LayoutParams, so views never hold this object itself. drawScene swaps in a
     * fresh instance for each label.
     */
    private ViewGroup.MarginLayoutParams layoutParams;
    private GameActivity activity;
    private int offsetX;
    private int offsetY;
    /**
     * Runnable handed to a new thread on every start call and stopped by stop.
     */
    private GcTask gameLoop;
    /**
     * Loaded once from the asset font path in the constructor and applied to every label that
     * drawScene creates.
     */
    private Typeface typeface;
    private float density;
    /**
     * Factor from scene units to pixels, used by toPixels on both axes. Until setScale is called
     * it is 0, so every size, margin and font size comes out as 0.
     */
    private float scale;

    /**
     * Read from the enable_feint preference on the finish screen. A value of -1 turns off
     * achievements and score submission; when PrefsManager throws NullPointerException the value
     * counts as 0.
     */
    private int openFeintStatus;

    /**
     * Sets up the stopwatch, the scratch layout and the game loop, and registers this engine as
     * the shared instance. screenIndex, failed and the stopwatch state are only prepared for play
     * later, by start.
     */
    public GameEngine(final Application application) {
        this.application = application;
        checkpointIndex = 1;
        currentTest = null;
        stopwatch = new StopwatchTask();
        layoutParams = new ViewGroup.MarginLayoutParams(0, 0);
        gameLoop = new GcTask();
        instance = this;
        typeface = Typeface.createFromAsset(application.getAssets(),
                AppUtils.fontPath);
    }

    /**
     * Converts scene units to pixels using scale for both axes. The result is floored. Example:
     * scale 1.5 and 33 units give floor(49.5) = 49. Zero maps straight to 0.
     */
    private int toPixels(final double units) {
        if (units == 0)
            return 0;
        return (int) Math.floor(scale * units);
    }

    public static synchronized GameEngine getInstance() {
        return instance;
    }

    /**
     * Tilt directions. handleOrientation maps override values 1 to 4 onto BOTTOM, TOP, RIGHT and
     * LEFT in that order.
     */
    public enum Direction {
        BOTTOM, TOP, RIGHT, LEFT
    }

    public static int getTestId() {
        return currentTestId;
    }

    /**
     * Returns a hashmap of all the tests, keyed on the test Ids.
     *
     * @return the tests
     */
    private HashMap getTests() {
        // An empty map also triggers a reload, so if the resource holds no test tags the XML is
        // parsed again on every call. The status code from loadTests is not checked here.
        if (tests == null || tests.size() <= 0) {
            loadTests();
        }
        return tests;
    }

    private Test getCurrentTest() {
        // Cached after the first hit. When no test exists under currentTestId this stays null, and
        // the map lookup is repeated on each call.
        if (currentTest == null) {
            currentTest = (Test) getTests().get("" + currentTestId);
        }
        return currentTest;
    }


    private void scheduleRedraw() {
        // Posted with a 1 ms delay on subGameField, so the invalidate and the effect updates run
        // on the view's UI thread even when called from sensor callbacks. Nothing is posted
        // without an activity and a game field.
        if (activity != null && activity.subGameField != null)
            activity.subGameField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.subGameField.invalidate();
                    // activity is read again when the runnable runs, because setActivity may have
                    // replaced it after posting.
                    if (activity != null && activity.foodEffect != null && activity.foodEffect.getVisibility() == View.VISIBLE) {
                        activity.foodEffect.update();
                    }
                    if (activity != null && activity.snowEffect != null && activity.snowEffect.getVisibility() == View.VISIBLE) {
                        activity.snowEffect.update();
                    }
                }
            }, 1);
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final void setDensity(float density) {
        this.density = density;
    }

    /**
     * Whether drawScene gave the item a view: every label, and each unpressed button with an image
     * that is not one of the two backgrounds.
     */
    private static boolean hasView(LevelItem item) {
        if (item.getItemType() != LevelItem.ItemType.ITEM_BUTTON)
            return true;
        ButtonItem button = (ButtonItem) item;
        return !button.isPressed() && button.getImageId() != 0
                && !button.getImageSrc().equals("GreyBG.jpg")
                && !button.getImageSrc().equals("BlackLightBG.jpg");
    }

    /**
     * Does nothing unless the current screen has a shake action or shook overrides. Readings are
     * taken at most once every 100 ms, each compared with the previous accepted one, and the third
     * fast reading fires the shake. A screen shake action fails or continues the screen; otherwise
     * shook overrides are applied to the views that drawScene drew, matched by counting items in
     * the same order.
     */
    public final void handleShake(float x, float y, float z, ImageView[] imageViews, TextView[] textViews) {
        try {
            boolean needsRedraw = false;
            Screen screen = getCurrentTest().getScreen(screenIndex);
            if (screen.hasShake() || screen.hasShookOverride()) {
                // The first reading after drawScene only sets the baseline and cannot count as
                // fast.
                if (lastSampleTime == -1) {
                    lastSampleTime = SystemClock.elapsedRealtime();
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                } else {
                    long currentTime = SystemClock.elapsedRealtime();
                    long timeDifference = currentTime - lastSampleTime;
                    // Readings 100 ms or less after the last accepted one are dropped without
                    // moving the baseline, which also keeps timeDifference above zero for the
                    // division below.
                    if (timeDifference > 100) {
                        lastSampleTime = currentTime;
                        
                        // Speed is the change in the sum of the three axes per millisecond, times
                        // 10000. Example: the sum goes from 9.8 to 16.8 over 120 ms, giving 7 /
                        // 120 * 10000 ≈ 583, which is above 500 and counts. The same change over
                        // 150 ms gives about 467 and does not count.
                        float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / timeDifference * 10000;

                        if (speed > 500) {
                            // Slow readings do not reset the counter, so the three fast readings
                            // need not be consecutive.
                            fastSampleCount++;

                            if (fastSampleCount >= 3) {
                                fastSampleCount = 0;

                                if (screen.hasShake()) {
                                    if (screen.getOnShake() != null) {
                                        // onShake is matched ignoring case. Any other value takes
                                        // neither action and only allows the sound below to play.
                                        if (screen.getOnShake().equalsIgnoreCase("fail"))
                                            failScreen();
                                        if (screen.getOnShake().equalsIgnoreCase("continue"))
                                            nextScreen();
                                    }

                                    // drawScene clears passed, so the shake sound plays at most
                                    // once each time the screen is drawn.
                                    if (screen.getOnShakeSound() != null && !screen.isPassed()) {
                                        screen.setPassed(true);
                                        SoundManager.getInstance().playSound(screen.getOnShakeSound());
                                    }
                                } else {
                                    ArrayList items = screen.getItems();
                                    int imageCount = 0;
                                    int textCount = 0;

                                    for (int index = 0; index < items.size(); index++) {
                                        LevelItem levelItem = (LevelItem) items.get(index);
                                        if (!hasView(levelItem))
                                            continue;
                                        if (levelItem.hasOverrides()) {
                                            ArrayList overrides = levelItem
                                                    .getOverrides();
                                            // Overrides are applied in list order. When an item
                                            // has several, the last one processed decides its
                                            // final position, image or text.
                                            for (int overrideIdx = 0; overrideIdx < overrides
                                                    .size(); overrideIdx++) {
                                                ItemOverride override = (ItemOverride) overrides
                                                        .get(overrideIdx);
                                                // A shook override marks the item as overridden. It
                                                // can move the view, and it sets the override image
                                                // and plays the override sound for a button, or sets
                                                // the override text for a label.
                                                if (override.getType() == ItemOverride.OverrideType.OVERRIDE_SHOOK) {
                                                    levelItem.setOverrideActive(true);

                                                    // The view moves only when the override has a
                                                    // positive x or y. It keeps the item's own width and
                                                    // height; the override's width and height only enter
                                                    // the right and bottom margins.
                                                    if ((override.getPosX() > 0)
                                                            || (override.getPosY() > 0)) {
                                                        layoutParams.height = toPixels(levelItem
                                                                .getHeight());
                                                        layoutParams.width = toPixels(levelItem
                                                                .getWidth());

                                                        // Margins place the view inside a 480 by 320 unit
                                                        // scene. Example with scale 1.5, posX 100 and width
                                                        // 80: the left margin is floor(150) = 150 pixels,
                                                        // and the right margin is 480 - 100 - 80 = 300
                                                        // units, or 450 pixels.
                                                        layoutParams.setMargins(
                                                                toPixels(override
                                                                        .getPosX()),
                                                                toPixels(override
                                                                        .getPosY()),
                                                                toPixels(480
                                                                        - override.getPosX()
                                                                        - override.getWidth()),
                                                                toPixels(320
                                                                        - override.getPosY()
                                                                        - override.getHeight()));

                                                        // Only button changes set needsRedraw, so a screen
                                                        // whose shook overrides touch only labels posts no
                                                        // redraw.
                                                        if (levelItem.getItemType() == LevelItem.ItemType.ITEM_BUTTON) {
                                                            imageViews[imageCount]
                                                                    .setLayoutParams(new RelativeLayout.LayoutParams(
                                                                            layoutParams));
                                                            needsRedraw = true;
                                                        } else
                                                            textViews[textCount]
                                                                    .setLayoutParams(new RelativeLayout.LayoutParams(
                                                                            layoutParams));
                                                    }

                                                    if (levelItem.getItemType() == LevelItem.ItemType.ITEM_BUTTON) {
                                                        imageViews[imageCount]
                                                                .setBackgroundResource(override
                                                                        .getImageId());
                                                        SoundManager
                                                                .getInstance()
                                                                .playSound(
                                                                        override.getSound());
                                                        needsRedraw = true;
                                                    } else
                                                        textViews[textCount]
                                                                .setText(override.getText());
                                                } else {
                                                    // Any other override type restores the item's base
                                                    // position, image or text and clears its override
                                                    // flag.
                                                    levelItem.setOverrideActive(false);

                                                    // The reset is gated on the override's coordinates,
                                                    // not the item's, so an override placed at 0,0
                                                    // leaves the view wherever it currently is.
                                                    if ((override.getPosX() > 0)
                                                            || (override.getPosY() > 0)) {
                                                        layoutParams.height = toPixels(levelItem
                                                                .getHeight());
                                                        layoutParams.width = toPixels(levelItem
                                                                .getWidth());

                                                        layoutParams.setMargins(
                                                                toPixels(levelItem.getPosX()),
                                                                toPixels(levelItem.getPosY()),
                                                                toPixels(480 - levelItem.getPosX()
                                                                        - levelItem.getWidth()),
                                                                toPixels(320 - levelItem.getPosY()
                                                                        - levelItem.getHeight()));

                                                        if (levelItem.getItemType() == LevelItem.ItemType.ITEM_BUTTON) {
                                                            imageViews[imageCount]
                                                                    .setLayoutParams(new RelativeLayout.LayoutParams(
                                                                            layoutParams));
                                                            needsRedraw = true;
                                                        } else
                                                            textViews[textCount]
                                                                    .setLayoutParams(new RelativeLayout.LayoutParams(
                                                                            layoutParams));
                                                    }

                                                    if (levelItem.getItemType() == LevelItem.ItemType.ITEM_BUTTON) {
                                                        imageViews[imageCount]
                                                                .setBackgroundResource(((ButtonItem) levelItem)
                                                                        .getImageId());
                                                        needsRedraw = true;
                                                    } else
                                                        textViews[textCount]
                                                                .setText(((LabelItem) levelItem)
                                                                        .getText());
                                                }
                                            }
                                        }

                                        // Items without a view were skipped above, so the view
                                        // indexes count only what drawScene drew.
                                        if (levelItem.getItemType() == LevelItem.ItemType.ITEM_BUTTON)
                                            imageCount++;
                                        else
                                            textCount++;
                                    }
                                }

                            }
                        }

                        // The baseline moves on every accepted reading, fast or slow, so speed
                        // always compares neighbouring readings more than 100 ms apart.
                        lastX = x;
                        lastY = y;
                        lastZ = z;
                    }
                }
            }

            if (needsRedraw)
                scheduleRedraw();
        } catch (Exception e) {
            // Any exception, including a missing test or screen, is printed and that reading is
            // dropped.
            e.printStackTrace();
        }
    }

    /**
     * Swaps button images for orientation overrides when the tilt direction changes. Buttons are
     * visited in item order with their own image index, so this relies on drawScene having filled
     * imageViews for the same screen.
     */
    public final void handleOrientation(float roll, float pitch, ImageView[] imageViews) {
        try {
            boolean needsRedraw = false;
            // Starting from the last applied direction means that readings inside the ±7 dead zone
            // on both axes keep it.
            tiltDirection = lastTiltDirection;

            // Roll is checked before pitch, so roll 8 with pitch -9 gives RIGHT, not TOP.
            if (roll > 7.0F)
                tiltDirection = Direction.RIGHT;
            else if (roll < -7.0F)
                tiltDirection = Direction.LEFT;
            else if (pitch > 7.0F)
                tiltDirection = Direction.BOTTOM;
            else if (pitch < -7.0F) {
                tiltDirection = Direction.TOP;
            }

            // Overrides are touched only when the direction changed and the screen has item
            // overrides. lastTiltDirection is updated only inside this branch, so after drawScene
            // sets it to null it stays null on screens without overrides.
            if ((lastTiltDirection != tiltDirection)
                    && getCurrentTest().getScreen(screenIndex)
                    .hasItemOverrides()) {
                ArrayList items = getCurrentTest().getScreen(screenIndex)
                        .getItems();
                int imageCount = 0;

                for (int index = 0; index < items.size(); index++) {
                    boolean doSet = false;

                    // Only buttons are visited. Labels move no index here, which matches
                    // imageViews, since drawScene fills that array from buttons alone.
                    if (((LevelItem) items.get(index)).getItemType() == LevelItem.ItemType.ITEM_BUTTON) {
                        LevelItem levelItem = (LevelItem) items.get(index);
                        if (!hasView(levelItem))
                            continue;
                        if (levelItem.hasOverrides()) {
                            ArrayList overrides = levelItem.getOverrides();
                            for (int overrideIdx = 0; overrideIdx < overrides
                                    .size(); overrideIdx++) {
                                ItemOverride override = (ItemOverride) overrides
                                        .get(overrideIdx);

                                // Override types other than orientation are passed over and leave
                                // doSet unchanged.
                                if (override.getType() == ItemOverride.OverrideType.OVERRIDE_ORIENTATION) {
                                    Direction orientation = Direction.BOTTOM;

                                    // Values outside 1 to 4 keep the BOTTOM default.
                                    if (override.getValue() == 1)
                                        orientation = Direction.BOTTOM;
                                    else if (override.getValue() == 2)
                                        orientation = Direction.TOP;
                                    else if (override.getValue() == 3)
                                        orientation = Direction.RIGHT;
                                    else if (override.getValue() == 4)
                                        orientation = Direction.LEFT;

                                    // A matching override sets its image and stops the scan. A
                                    // non-matching one only marks the base image for restoring, so
                                    // doSet reflects the last orientation override seen when none
                                    // matched.
                                    if (orientation == tiltDirection) {
                                        doSet = false;
                                        levelItem.setOverrideActive(true);

                                        imageViews[imageCount]
                                                .setBackgroundResource(override
                                                        .getImageId());
                                        needsRedraw = true;
                                        break;
                                    } else {
                                        doSet = true;
                                        levelItem.setOverrideActive(false);
                                    }
                                }
                            }

                            // Restores the base image only when an orientation override was seen
                            // and none matched; an item whose overrides are all of other types
                            // keeps its current image.
                            if (doSet) {
                                imageViews[imageCount]
                                        .setBackgroundResource(((ButtonItem) levelItem)
                                                .getImageId());

                                needsRedraw = true;
                            }
                        }

                        // The image index advances only for buttons that drawScene gave a view, so
                        // it lines up with the order in which drawScene filled imageViews.
                        imageCount += 1;
                    }
                }

                // Recorded after the loop, so the next reading in the same direction changes
                // nothing.
                lastTiltDirection = tiltDirection;
                if (needsRedraw) {
                    scheduleRedraw();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MoronEngin", "orientation error " + e);
        }
    }

    /**
     * When no test has the new id, the old cached test is kept, and currentTestId and currentTest
     * then point at different tests.
     */
    public final void setTestId(final int testId) {
        currentTestId = testId;
        HashMap tests = getTests();
        if (tests != null && tests.get("" + currentTestId) != null)
            currentTest = (Test) tests.get("" + currentTestId);
    }

    /**
     * Also attaches the stopwatch to the new activity so its display follows the activity.
     */
    public final void setActivity(GameActivity activity) {
        this.activity = activity;
        if (stopwatch != null)
            stopwatch.attach(activity);
    }

    /**
     * Phase 0 reaches DEFAULT items and phase 1 reaches TOUCHUPINSIDE items. Returns false only
     * when an actionable item is hit in the phase it does not react to; every other case returns
     * true, including caught errors.
     */
    public final boolean handleTap(float pxFromLeft, float pxFromTop,
                                   int phase) {
        boolean handledTap = true;

        try {
            // On the finish screen the activity is finished with result 6, and the tap is still
            // processed below.
            if (screenIndex == (getCurrentTest().getScreens().size() - 1)) {
                activity.finishWithResult(6);
            }

            Screen screen = getCurrentTest().getScreen(screenIndex);
            LevelItem levelItem = screen
                    .itemAt(pxFromLeft, pxFromTop);

            // A label is a tap target only when its effective action is not ACTION_NONE.
            // Otherwise, or when nothing is hit, the tap falls through to the screen's onClick.
            if (levelItem != null
                    && (levelItem.getItemType() != LevelItem.ItemType.ITEM_LABEL || levelItem
                    .getEffectiveAction() != LevelItem.Action.ACTION_NONE)) {
                if ((levelItem.getClickType() == LevelItem.ClickType.DEFAULT && phase == 0)
                        || (levelItem.getClickType() == LevelItem.ClickType.TOUCHUPINSIDE && phase == 1)) {
                    switch (levelItem.getEffectiveAction()) {
                        case ACTION_CONTINUE:
                            SoundManager.getInstance().playSound(
                                    levelItem.getSound());
                            nextScreen();
                            break;
                        // No sound is played here; drawScene plays the buzz when it draws the fail
                        // screen.
                        case ACTION_FAIL:
                            failScreen();
                            break;
                        // Play is rewound to screen 1 with no checkpoint and a fresh stopwatch.
                        // When failed is set, nextScreen only clears it and draws screen 1;
                        // otherwise it steps on to screen 2.
                        case ACTION_STARTOVER:
                            SoundManager.getInstance().playSound(
                                    levelItem.getSound());
                            screenIndex = 1;
                            checkpointIndex = 1;
                            if (getCurrentTest() != null)
                                getCurrentTest().resetContinues();

                            stopwatch.reset();
                            nextScreen();
                            break;
                        // After a failure, the fail screen paused the stopwatch, so it resumes
                        // here. Because failed is still set, nextScreen clears it and draws the
                        // checkpoint screen itself instead of the one after it.
                        case ACTION_CHECKPOINT:
                            SoundManager.getInstance().playSound(
                                    levelItem.getSound());
                            screenIndex = checkpointIndex;
                            stopwatch.resume();
                            nextScreen();
                            break;
                        case ACTION_MAINMENU:
                            SoundManager.getInstance().playSound(
                                    levelItem.getSound());
                            activity.finishWithResult(5);
                            break;
                        case ACTION_PRETEST:
                            SoundManager.getInstance().playSound(
                                    levelItem.getSound());
                            activity.finishWithResult(6);
                            break;
                        default:
                            SoundManager.getInstance().playSound(
                                    levelItem.getSound());
                            break;
                    }
                } else {
                    handledTap = false;
                }
            } else {
                // Taps that hit no actionable item use the screen's own onClick action.
                switch (screen.getOnClick()) {
                    case ACTION_CONTINUE:
                        SoundManager.getInstance().playSound("click");
                        nextScreen();
                        break;
                    case ACTION_FAIL:
                        failScreen();
                        break;
                    default:
                        // No click sound plays while the fail screen is shown.
                        if (!failed) {
                            SoundManager.getInstance().playSound("click");
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MoronEngin", "tap error " + e);
        }

        return handledTap;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    public final float getDensity() {
        return density;
    }

    public final void setOffsetY(float offsetY) {
        this.offsetY = (int) offsetY;
    }

    public final float getScale() {
        return scale;
    }

    public final void setOffsetX(float offsetX) {
        this.offsetX = (int) offsetX;
    }

    /**
     * Returns null when no screen is selected (index 0) or when no test is found for the current
     * id.
     */
    public final Screen getCurrentScreen() {
        if (screenIndex == 0)
            return null;
        if (getCurrentTest() == null)
            return null;
        return getCurrentTest().getScreen(this.screenIndex);
    }

    public final Resources getResources() {
        return this.application.getResources();
    }

    /**
     * Rebuilds the tests map from the testlibrary XML resource. Returns 1 on success, -1 on a
     * parse error and -2 on a read error; any other exception is logged and still returns 1. A
     * failure can leave the map holding only the tests parsed before it.
     */
    public final int loadTests() {
        int result = 1;

        try {
            tests = new HashMap();

            XmlResourceParser xml = this.application.getResources().getXml(
                    R.xml.testlibrary);

            try {
                while (xml.getEventType() != XmlResourceParser.END_DOCUMENT) {
                    // next runs before the check, so the loop starts at the first event after the
                    // start of the document and ends once END_DOCUMENT is reached. Each test tag
                    // is handed to Test.parse, which reads further from the same parser.
                    xml.next();
                    if ((xml.getEventType() == XmlResourceParser.START_TAG)
                            && (xml.getName().equals("test"))) {
                        Test test = new Test();
                        test.parse(xml);
                        // A later test with the same id replaces the earlier one in the map.
                        tests.put(test.getId() + "", test);
                    }
                }

                xml.close();
            } catch (XmlPullParserException e) {
                Log.e("Parse", "Failure of .getEventType or .next, probably bad file format");
                result = -1;
            } catch (IOException e) {
                Log.e("IO", "Unable to read resource file");
                result = -2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MoronEngin", "" + e);
        }

        return result;
    }

    /**
     * Resets the current test's effects and continues, puts play back on screen 1 with no failure
     * and no checkpoint, restarts the stopwatch and launches the game loop. It does not call
     * drawScene itself.
     */
    public final void start() {
        try {
            if (getCurrentTest() != null) {
                if (getCurrentTest().hasSnowEffect()) {
                    activity.snowEffect.setVisibility(View.VISIBLE);
                    activity.snowEffect.start();
                    activity.bottomImage.setVisibility(View.VISIBLE);
                } else {
                    activity.snowEffect.setVisibility(View.GONE);
                    activity.bottomImage.setVisibility(View.GONE);
                    activity.snowEffect.stop();
                }

                if (getCurrentTest().hasFoodEffect()) {
                    activity.foodEffect.setVisibility(View.VISIBLE);
                    activity.foodEffect.start();
                } else {
                    activity.foodEffect.setVisibility(View.GONE);
                    activity.foodEffect.stop();
                }

                // This runs after the snow branch, so the id check decides bottomImage's final
                // visibility for every test: it is shown only for test 3.
                if (getCurrentTest().getId() == 3) {
                    activity.bottomImage.setVisibility(View.VISIBLE);
                } else {
                    activity.bottomImage.setVisibility(View.GONE);
                }

                getCurrentTest().resetContinues();
            }

            // Run state is reset even when no test is found, so a later setTestId starts from
            // screen 1.
            screenIndex = 1;
            failed = false;
            checkpointIndex = 1;

            // The stopwatch is fully reset and enabled again before being posted to run 100 ms later
            // on the activity handler. A new game-loop thread is started on each call.
            if (stopwatch != null) {
                stopwatch.hide();
                stopwatch.lockChecks();
                stopwatch.disableTimer();
                stopwatch.clearDisplay();
                stopwatch.startChecks();
                stopwatch.reset();
                stopwatch.enableTimer();

                if (activity != null
                        && activity.handler != null)
                    activity.handler
                            .postDelayed(
                                    stopwatch, 100);
            }

            if (gameLoop != null)
                new Thread(gameLoop).start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MoronEngin", "" + e);
        }
    }

    /**
     * Draws the screen at screenIndex. It shows fail or finish feedback, records checkpoints and
     * plays the load sound, then lays out every item into the activity's view arrays in item order
     * and hides the views left over.
     */
    public final void drawScene() {
        // A null lastTiltDirection differs from any direction handleOrientation picks, so the
        // first tilt after each draw reapplies the orientation overrides. lastSampleTime -1
        // restarts shake sampling from a fresh baseline.
        lastTiltDirection = null;

        try {
            lastSampleTime = -1;
            boolean newBest = false;

            if (failed) {
                SoundManager.getInstance().playSound("buzz");
                activity.timerText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                activity.bestTimeText.setVisibility(View.GONE);

                // With no checkpoint reached, the best time is shown. After a checkpoint, the
                // remaining continues are shown instead.
                if (getCurrentTest() != null)
                    if (checkpointIndex == 1) {
                        activity.continuesText.setVisibility(View.GONE);
                        if (getCurrentTest().getBestTime() > 0) {
                            activity.bestTimeText.setText(AppUtils
                                    .getStringResource("best_time")
                                    + getCurrentTest().getBestTime());
                            activity.bestTimeText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        activity.continuesText.setText(AppUtils
                                .getStringResource("continues_remaining")
                                + getCurrentTest().getRemainingContinues());
                        activity.continuesText.setVisibility(View.VISIBLE);
                    }

                // Logs a section<id>-fail event with the screen index. An analytics failure is
                // caught on its own so that drawing still goes on.
                HashMap flurryParams = new HashMap();
                flurryParams.put("ScreenID", "" + screenIndex);
                if (getCurrentTest() != null) {
                    try {
                        Analytics.logEvent("section"
                                + getCurrentTest().getId() + "-fail",
                                flurryParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("MoronEngin", "FlurryAgent error " + e);
                    }
                }
            } else {
                activity.timerText.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                activity.bestTimeText.setVisibility(View.GONE);
                activity.continuesText.setVisibility(View.GONE);
            }

            if (getCurrentTest() != null) {
                Screen screen = getCurrentTest().getScreen(
                        screenIndex);
                if (screen != null) {
                    // Clearing passed lets the shake sound play again on this drawing.
                    screen.setPassed(false);
                    // Reaching a checkpoint screen moves checkpointIndex there, so later
                    // ACTION_CHECKPOINT taps return to it and failScreen changes how the next
                    // failure behaves.
                    if (screen.isCheckpoint())
                        checkpointIndex = screenIndex;

                    if (!"".equals(screen.getOnLoadSound())
                            && (SoundManager.getInstance() != null)) {
                        SoundManager.getInstance().playSound(
                                screen.getOnLoadSound());
                    }
                }

                // The screen at index count minus 1 is the finish screen: the run is timed, scored
                // and logged as a win here.
                if (screenIndex == (getCurrentTest().getScreens().size() - 1)) {
                    try {
                        // A NullPointerException from PrefsManager leaves the status at 0, which
                        // still allows achievements and scores when a user is logged in.
                        openFeintStatus = PrefsManager.getInstance().getInt(
                                "enable_feint");
                    } catch (NullPointerException npe) {
                        openFeintStatus = 0;
                    }

                    // Pausing first fixes the elapsed time, so every comparison, save and
                    // submission below uses the same value.
                    stopwatch.pause();
                    PrefsManager prefs = PrefsManager.getInstance();
                    activity.timerText.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    if (openFeintStatus != -1 && OpenFeint.isUserLoggedIn()) {

                        // Achievement ids are indexed by test id minus one: test 1 uses entry 0.
                        String noContinueAchievementId = AppUtils.noContinueAchievementIds[getCurrentTest().getId() - 1];
                        String achievementId = AppUtils.achievementIds[getCurrentTest().getId() - 1];
                        String market = PrefsManager.getInstance().getMarket();
                        // The preference key combines the achievement id and the market, so each
                        // achievement is unlocked at most once per market on this device.
                        if (!PrefsManager.getInstance().getBoolean("of_achievement_" + achievementId + "_" + market)) {
                            new Achievement(
                                    AppUtils.achievementIds[getCurrentTest().getId() - 1])
                                    .unlock(null);
                            prefs.setBoolean("of_achievement_" + achievementId + "_" + market, true);
                        }

                        // The no-continue achievement needs the remaining continues to equal the
                        // test's continues plus one, and its own key not to be set yet.
                        if (getCurrentTest().getRemainingContinues() == getCurrentTest()
                                .getContinues() + 1 && !PrefsManager.getInstance().getBoolean("of_achievement_" + noContinueAchievementId + "_" + market)) {
                            new Achievement(
                                    AppUtils.noContinueAchievementIds[getCurrentTest().getId() - 1])
                                    .unlock(null);
                            prefs.setBoolean("of_achievement_" + noContinueAchievementId + "_" + market, true);
                        }
                    }

                    // A best time of 0 means none has been recorded yet, so a first finish always
                    // counts as a new best. The new value is saved to prefs and kept on the test for
                    // the rest of the session.
                    if (getCurrentTest().getBestTime() > stopwatch
                            .getElapsedSeconds()
                            || getCurrentTest().getBestTime() == 0.0f) {
                        prefs.setBestScore(currentTestId, stopwatch.getElapsedSeconds());
                        getCurrentTest().setBestTime(
                                stopwatch.getElapsedSeconds());
                        activity.timerText.setText(AppUtils.getStringResource("new_best_time")
                                + stopwatch.getElapsedSeconds() + "!");
                        if (openFeintStatus != -1 && OpenFeint.isUserLoggedIn()) {
                            // The score value is milliseconds, truncated, and the display text has
                            // three decimals: 12.3456 s gives 12345 and "12.346". This engine is
                            // passed as the submit callback.
                            new Score(
                                    (long) (stopwatch.getElapsedSeconds() * 1000),
                                    String.format("%.3f",
                                            stopwatch.getElapsedSeconds())).submitTo(
                                    new Leaderboard(
                                            AppUtils.leaderboardIds[getCurrentTest()
                                                    .getId() - 1]),
                                    this);
                        }
                        newBest = true;

                        // Builds a list of best times for test ids 1 to the map size, separated by
                        // quote-colon-quote. Example with best times 12.5, 0.0 and 30.1:
                        // {'12.5':'0.0':'30.1'}. A missing id leaves an empty slot between
                        // separators.
                        String testsCompleted = "{'";
                        HashMap tests = getTests();

                        if (tests != null) {
                            for (int index = 1; index <= tests.size(); index++) {
                                Test test = (Test) tests.get("" + index);

                                if (test != null)
                                    testsCompleted += test.getBestTime();

                                if (index != tests.size())
                                    testsCompleted += "':'";
                            }
                        }
                        testsCompleted += "'}";

                        HashMap parameters = new HashMap();
                        parameters.put("f", "update_tests_completed");
                        parameters.put("tests_completed", testsCompleted);
                        parameters.put("udid", PrefsManager.getInstance()
                                .getUdid());

                        try {
                            // A NullPointerException from AppUtils.buildSignedUrl is swallowed, so
                            // finishing still shows the new time.
                            AppUtils.buildSignedUrl(parameters);
                        } catch (NullPointerException e) {
                        }

                    } else {
                        // Without a new best, the run time and the stored best are shown side by
                        // side.
                        activity.timerText.setText("It took you "
                                + stopwatch.getElapsedSeconds()
                                + " seconds!");
                        activity.bestTimeText.setText(AppUtils
                                .getStringResource("best_time")
                                + getCurrentTest().getBestTime());
                        activity.bestTimeText.setVisibility(View.VISIBLE);
                    }

                    // The win event is logged for every finish, whether or not it set a new best.
                    Analytics.logEvent("section" + getCurrentTest().getId() + "-win");
                }

                ArrayList items = screen.getItems();
                // Both full-screen backgrounds and topImage start hidden, and a background is
                // shown again only when a button on this screen names its image.
                activity.greyBackground.setVisibility(View.GONE);
                activity.blackLightBackground.setVisibility(View.GONE);
                activity.topImage.setVisibility(View.GONE);
                int imageCount = 0;
                int textCount = 0;

                for (int index = 0; index < items.size(); index++) {
                    LevelItem levelItem = (LevelItem) items.get(index);

                    if (levelItem.getItemType() == LevelItem.ItemType.ITEM_BUTTON) {
                        ButtonItem button = (ButtonItem) levelItem;

                        // Pressed buttons and buttons with image id 0 get no view and use no
                        // imageViews slot; hasView follows the same rule so the sensor handlers
                        // count the same slots.
                        if ((!levelItem.isPressed())
                                && (button.getImageId() != 0))
                            if (button.getImageSrc().equals("GreyBG.jpg"))
                                activity.greyBackground.setVisibility(View.VISIBLE);
                            else if (button.getImageSrc().equals(
                                    "BlackLightBG.jpg"))
                                activity.blackLightBackground
                                        .setVisibility(View.VISIBLE);
                            else {
                                ImageView imageView = activity.imageViews[imageCount];
                                // Buttons are drawn 1% larger than their units, while margins use
                                // the plain size. With scale 1.5 and width 80 the view is
                                // floor(121.2) = 121 pixels wide instead of 120.
                                layoutParams.height = toPixels(button
                                        .getHeight() * 1.01);
                                layoutParams.width = toPixels(button
                                        .getWidth() * 1.01);

                                layoutParams.setMargins(
                                        toPixels(button.getPosX()),
                                        toPixels(button.getPosY()),
                                        toPixels(480 - button.getPosX()
                                                - button.getWidth()),
                                        toPixels(320 - button.getPosY()
                                                - button.getHeight()));

                                imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                                        layoutParams));
                                try {
                                    // On a new best, each override sets the background in turn, so
                                    // the last override in the list decides the image shown.
                                    if (newBest && button.hasOverrides()) {
                                        ArrayList overrides = button
                                                .getOverrides();

                                        for (int overrideIdx = 0; overrideIdx < overrides
                                                .size(); overrideIdx++) {
                                            ItemOverride override = (ItemOverride) overrides
                                                    .get(overrideIdx);
                                            if (override
                                                    .getType() == ItemOverride.OverrideType.OVERRIDE_NEW_BEST_SCORE) {
                                                imageView
                                                        .setBackgroundResource(override
                                                                .getImageId());
                                            } else
                                                imageView
                                                        .setBackgroundResource(button
                                                                .getImageId());
                                        }
                                    } else {
                                        imageView.setBackgroundResource(button
                                                .getImageId());
                                    }
                                } catch (OutOfMemoryError e) {
                                    // When loading the image runs out of memory, a collection is
                                    // requested and the base image is tried once more without
                                    // overrides.
                                    System.gc();

                                    imageView.setBackgroundResource(button
                                            .getImageId());
                                }
                                imageView.setVisibility(View.VISIBLE);
                                imageCount++;
                            }
                    } else {
                        LabelItem label = (LabelItem) levelItem;

                        // The label's old TextView is removed from its parent and replaced by a
                        // new one on every draw, so no text, color or layout from the previous
                        // screen carries over.
                        activity.textViews[textCount]
                                .setVisibility(View.GONE);
                        ((ViewManager) activity.textViews[textCount]
                                .getParent())
                                .removeView(activity.textViews[textCount]);
                        activity.textViews[textCount] = new TextView(
                                application);
                        TextView textView = activity.textViews[textCount];
                        textView.setTypeface(typeface);
                        // The size is in pixels, so the font size goes through the same
                        // scene-to-pixel scaling as positions.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(label.getFontSize()));
                        textView.setText(label.getText());

                        // A six-character color is read as RGB and made opaque: "FF0000" becomes
                        // #FFFF0000. Any other string goes to Color.parseColor as given, and an
                        // unparsable one throws into the catch at the end of drawScene.
                        if (label.getFontColor().length() == 6) {
                            textView.setTextColor(Color.parseColor("#FF"
                                    + label.getFontColor()));
                        } else {
                            textView.setTextColor(Color.parseColor(label
                                    .getFontColor()));
                        }

                        // A fresh object is used here; the button branch above keeps reusing
                        // whichever instance this leaves behind.
                        layoutParams = new ViewGroup.MarginLayoutParams(0, 0);
                        layoutParams.height = toPixels(label
                                .getHeight());
                        layoutParams.width = toPixels(label
                                .getWidth());

                        layoutParams
                                .setMargins(
                                        toPixels(label
                                                .getPosX()),
                                        toPixels(label
                                                .getPosY()),
                                        toPixels(480
                                                - label.getPosX()
                                                - label.getWidth()),
                                        toPixels(320
                                                - (label
                                                .getPosY() + label
                                                .getHeight())));
                        textView.setLayoutParams(new RelativeLayout.LayoutParams(
                                layoutParams));
                        textView.setVisibility(View.VISIBLE);
                        textView.setLineSpacing(0.0f, 1.0f);
                        textView.setIncludeFontPadding(false);

                        textView.setGravity(label.getGravity());

                        // The new TextView joins subGameField, so the next draw finds it there
                        // through getParent and removes it.
                        activity.subGameField
                                .addView(textView);

                        textCount++;
                    }
                }
                // Views beyond the ones used on this screen are hidden so that items from an
                // earlier screen do not stay visible.
                for (int i = imageCount; i < activity.imageViews.length; i++) {
                    activity.imageViews[i].setVisibility(View.GONE);
                }
                for (int i = textCount; i < activity.textViews.length; i++) {
                    activity.textViews[i].setVisibility(View.GONE);
                }

                // Checks restart and a redraw is posted only after a test was found.
                stopwatch.startChecks();
                scheduleRedraw();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MoronEngin", "Draw scene error " + e);
        }
    }

    /**
     * While the fail screen is up, only clears failed and redraws the current index. Otherwise
     * advances one screen, and past the last index moves on to screen 1 of the test with the next
     * id. Example with 5 screens: index 4 becomes 5, equals the count, and wraps to screen 1 of
     * test id plus 1.
     */
    public final void nextScreen() {
        try {
            if (failed)
                failed = false;
            else {
                // currentTestId follows the next test. If no test exists with the next id,
                // currentTest becomes null, and getCurrentTest falls back to the test stored under
                // currentTestId.
                screenIndex += 1;

                // The wrap condition compares with the count, so the finish screen at count minus
                // 1 is still drawn before the move to the next test.
                if ((getCurrentTest() != null)
                        && (getCurrentTest().getScreens() != null)
                        && (screenIndex == getCurrentTest().getScreens()
                        .size())) {
                    screenIndex = 1;
                    HashMap tests = getTests();
                    if (tests != null)
                        currentTest = (Test) tests.get(""
                                + (1 + getCurrentTest().getId()));
                    if (currentTest != null)
                        currentTestId = currentTest.getId();
                }
            }

            drawScene();
            try {
                gameLoop.notify();
            } catch (IllegalMonitorStateException e) {
                // notify() outside a synchronized block is ignored
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MoronEngin", "nextScreen error " + e);
        }
    }

    /**
     * Sends play to the fail screen, at the index equal to the screen count, marks the run as
     * failed and draws it. Nothing changes when no test or screen list is found.
     */
    public final void failScreen() {
        try {
            if ((getCurrentTest() != null)
                    && (getCurrentTest().getScreens() != null)) {
                screenIndex = getCurrentTest().getScreens().size();
                failed = true;

                // useContinue is called first on every failure. When it returns true, or no
                // checkpoint has been reached, the fail screen's button is pressed (so drawScene
                // leaves it out) and the stopwatch pauses; otherwise the button is released,
                // drawn, and the stopwatch keeps running.
                if ((getCurrentTest().useContinue())
                        || (checkpointIndex == 1)) {
                    getCurrentTest().getScreen(
                            screenIndex).pressButton();
                    stopwatch.pause();
                } else {
                    getCurrentTest().getScreen(
                            screenIndex).releaseButton();
                }

                drawScene();
            }

            try {
                gameLoop.notify();
            } catch (IllegalMonitorStateException e) {
                // notify() outside a synchronized block is ignored
            }

            // The redraw is posted even when no test was found, so the game field still refreshes.
            scheduleRedraw();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MoronEngin", "failScreen error " + e);
        }
    }

    /**
     * Hides the stopwatch and stops its checks and timer, then stops the game loop; start must run
     * again to resume play.
     */
    public final void stop() {
        if (stopwatch != null) {
            stopwatch.hide();
            stopwatch.lockChecks();
            stopwatch.disableTimer();
        }

        if (gameLoop != null) {
            gameLoop.stop();
        }
    }

    /**
     * Freezes the timer and the checks without hiding anything; play undoes both.
     */
    public final void pause() {
        if (stopwatch != null) {
            Log.d("Snow", "stop");
            stopwatch.pause();
            stopwatch.pauseChecks();
        }
    }

    @Override
    public final void onSuccess(boolean arg0) {
    }

    /**
     * Resumes the timer and checks, then restarts the snow and food effects that the current test
     * uses. Nothing happens when no stopwatch exists.
     */
    public final void play() {
        if (stopwatch != null) {
            Log.d("Snow", "play");
            stopwatch.resume();
            stopwatch.resumeChecks();
            if (getCurrentTest() != null && getCurrentTest().hasSnowEffect()) {
                activity.snowEffect.start();
            }

            if (getCurrentTest() != null && getCurrentTest().hasFoodEffect()) {
                activity.foodEffect.start();
            }
        }
    }

    public final void pauseChecks() {
        if (stopwatch != null)
            stopwatch.pauseChecks();
    }

    /**
     * Posts startChecks to run 1 ms later through the game field; nothing is posted when no
     * stopwatch or activity is attached.
     */
    public final void scheduleStartChecks() {
        if (stopwatch != null && activity != null)
            activity.subGameField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopwatch.startChecks();
                }
            }, 1);
    }


}
