/*
 * Draws falling snowflakes over a still copy of the game field, on its own surface. Creating the
 * surface starts a render thread. On each pass that thread copies the game field's drawing cache
 * into a background bitmap if a capture was requested, draws that bitmap, then moves and draws
 * every flake. The snowing flag is read by the thread and set by start, stop and the surface
 * callbacks. The capture reads the field of the GameActivity given to setGame.
 */
package com.alrizo.tmt.presentation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alrizo.tmt.R;
import com.game.level.parser.GameEngine;

import java.util.Random;

public class SnowEffect extends SurfaceView implements SurfaceHolder.Callback 
{

    /**
     * Loop flag for the render thread. It is volatile because other threads change it.
     */
    private volatile boolean snowing = false;
    private Drawable snowflake;
    private Random random;
    /**
     * Canvas size, first estimated from the engine density and then replaced from the canvas every
     * frame.
     */
    private int width;
    private int height;

    private SurfaceHolder holder;
    private Paint paint;

    private int flakeCount;

    private Thread thread;

    private Handler handler = new Handler();

    /**
     * Set at first and by update. The render loop clears it only after a successful copy.
     */
    private boolean needsCapture = true;
    /**
     * Copy of the game field drawn under the flakes. The previous copy is recycled before each new
     * one is made.
     */
    private Bitmap background;
    private GameActivity game;

    private Snowflake[] flakes;

    public SnowEffect(Context context, AttributeSet attrs) 
    {
        this(context, attrs, R.drawable.snowflake);
    }

    /**
     * Draws the given image where the flakes fall.
     */
    protected SnowEffect(Context context, AttributeSet attrs, int flakeImage)
    {
        super(context, attrs);

        holder = getHolder();
        holder.addCallback(this);

        paint = new Paint();

        // The starting size is 480x320 times the engine density, and drawFlakes replaces it with the
        // canvas size each frame. A width above 480 px gets 40 flakes, otherwise 25. Example: a
        // density of 1.5 gives 720x480 and 40 flakes.
        this.height = (int)(320 * GameEngine.getInstance().getDensity());
        this.width = (int)(480 * GameEngine.getInstance().getDensity());
        flakeCount = width > 480? 40 : 25;
        snowflake = getResources().getDrawable(flakeImage);
        flakes = new Snowflake[flakeCount];
        random = new Random();

        this.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
        this.setClickable(false);

        // Flakes start with x below 480 and y below 290 whatever the density, with a size of 3 to
        // 6 px and an alpha of 100 to 254.
        for (int i = 0; i < flakeCount; ++i) 
        {
            flakes[i] = new Snowflake();
            flakes[i].x = Math.abs(random.nextInt()) % 480;
            flakes[i].y = Math.abs(random.nextInt()) % 290;
            flakes[i].size = (int)(3 + (Math.random() * 4));
            // A draw of 2^30 gives -π + 0.25π = -0.75π. The largest draws approach -π/2.
            flakes[i].angularSpeed = (float)(-Math.PI + Math.abs(random.nextInt()) / 4294967296f * Math.PI);
            flakes[i].angle = 0f;
            flakes[i].alpha = (int)(100 + (Math.random() * 155));
        }
    }

    /**
     * This is also the flag the render loop runs on. stop ends the thread, and start alone does not
     * start a new one.
     */
    public void start() 
    {
        snowing = true;
    }

    /**
     * Ends the render loop at its next check. The thread then exits, and only surfaceCreated
     * starts another.
     */
    public void stop() 
    {
        snowing = false;
    }

    /**
     * Asks the render thread to copy the game field again before its next frame.
     */
    public void update()
    {
        this.needsCapture = true;
    }

    public void setGame(GameActivity game) 
    {
        this.game = game;
    }

    /**
     * Each frame moves every flake. The angle grows by angularSpeed treated as degrees, x shifts
     * by minus cos(angle) truncated to an int, and y falls by half the size. Example: x 100 with
     * cos 0.5 becomes 99, and size 5 falls 2 px. A flake past the bottom returns to y = -5. A
     * flake outside (0, width] gets a new random x and y = -5. Flakes are drawn and moved only
     * while snowing.
     */
    protected final void drawFlakes(final Canvas c) 
    {
        super.onDraw(c);
        this.width = c.getWidth();
        this.height = c.getHeight();

        if (snowing) 
        {
            Rect flakeSpace;

            for (int i = 0; i < flakeCount; ++i) 
            {
                flakeSpace = new Rect(flakes[i].x, flakes[i].y, 
                        flakes[i].x + flakes[i].size, flakes[i].y + flakes[i].size);
                snowflake.setBounds(flakeSpace);
                snowflake.draw(c);

                flakes[i].angle += (flakes[i].angularSpeed / 180f) * Math.PI;
                flakes[i].x = (int)((float) flakes[i].x - (float) Math.cos(flakes[i].angle));
                flakes[i].y += flakes[i].size / 2;

                if (flakes[i].y > height) 
                {
                    flakes[i].y = -5;
                }

                if (((flakes[i].x > width) || (flakes[i].x <= 0)))
                {
                    flakes[i].x = Math.abs(random.nextInt()) % width;
                    flakes[i].y = -5;
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) 
    {
        // A new thread is made on each surface creation, and snowing is set first so its loop
        // runs.
        thread = new Thread(new SnowRenderLoop());

        snowing = true;
        thread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        // Clears the flag, then blocks until the render thread exits, so no frame is drawn after
        // this returns. Interrupted joins are retried.
        snowing = false;
        boolean retry = true;
        while (retry) 
        {
            try 
            {
                thread.join();
                retry = false;
            } 
            catch (InterruptedException e) 
            {
                // we will try it again and again...
            }
        }
    }

    /**
     * Position and size in pixels, plus the angle state that drives sideways drift.
     */
    private final class Snowflake
    {
        public int x, y;
        public int size;
        public float angularSpeed;
        public float angle;
        public int alpha;

        private Snowflake()
        {
            this.alpha = 0;
        }
    }

    private final class SnowRenderLoop implements Runnable 
    {
        /**
         * Runs until snowing is cleared, sleeping 1 ms between passes. An exception in a pass is
         * logged and the next pass runs.
         */
        public final void run() 
        {
            while (snowing) 
            {
                try 
                {
                    Thread.sleep(1);
                } 
                catch (InterruptedException e) 
                {
                }

                Canvas c = null;

                boolean captured = false;
                try
                {
                    // The engine's duration checks are paused, the old background is recycled, and a
                    // new one is made from the game field's drawing cache. If the cache is null or
                    // recycled, needsCapture stays set and the next pass tries again.
                    if (needsCapture)
                    {
                        GameEngine engine = GameEngine.getInstance();
                        engine.pauseChecks();
                        final Bitmap gameView = game.subGameField.getDrawingCache();

                        if (gameView != null && !gameView.isRecycled())
                        {
                            try 
                            {
                                if(background != null && !background.isRecycled())
                                {
                                    background.recycle();
                                }
                                background = Bitmap.createBitmap(gameView);

                                needsCapture = false;
                                captured = true;
                            } 
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The canvas is posted in the finally block even when drawing throws, so a
                    // locked canvas is always released.
                    c = holder.lockCanvas();

                    synchronized (holder) 
                    {
                        synchronized (this) 
                        {
                            if (background != null && !background.isRecycled())
                            {
                                c.drawBitmap(background, 0, 0, paint);
                            }
                        }
                        drawFlakes(c);
                    }
                } 
                catch (Exception e) 
                {
                    Log.e("TAG", "" + e);
                } 
                finally 
                {
                    if (c != null) 
                    {
                        holder.unlockCanvasAndPost(c);

                        // scheduleStartChecks runs only after the first frame with the new
                        // background has been posted.
                        if (captured)
                        {
                            final GameEngine engine = GameEngine.getInstance();

                            if (engine != null)
                            {
                                engine.scheduleStartChecks();
                            }
                        }
                    }
                }
            }
        }
    }

}
