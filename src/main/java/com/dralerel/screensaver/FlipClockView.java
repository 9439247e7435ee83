/*
 * Draws a three-card hours, minutes and seconds clock with a date line above and a daily quote
 * below, and lets a double-tap start a fixed launcher activity. A 250 ms ticker runs while the
 * view is attached: each tick reads the time into the cards and redraws. A change in hours or
 * minutes starts a 460 ms animator on that card, and each animation frame redraws. onDraw derives
 * all geometry from the view size and hands each card to drawCard, which splits it into two
 * clipped halves drawn by drawHalf.
 */
package com.dralerel.screensaver;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Calendar;

/**
 * The flip clock, drawn into a plain View so the SAME code runs as:
 *  - a fullscreen DREAM (screen saver)  [FlipClockDream]
 *  - a fullscreen ACTIVITY              [FlipClockDream.MainActivity]
 *  - an ALWAYS-ON-TOP overlay           [OverlayClockService]
 *
 * All centering is view-size relative. Double-tap the clock to return to the TCL launcher.
 */
class FlipClockView extends View {
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so ticks run on the UI
     * thread that owns this view.
     */
    private final Handler handler = new Handler();
    /**
     * Index 0 is hours, 1 is minutes and 2 is seconds, matching the digits array built in
     * updateTime and the xs positions in onDraw.
     */
    private final FlipCard[] cards = { new FlipCard(), new FlipCard(), new FlipCard() };

    private final Paint cardPaint, linePaint, textPaint, subPaint, amPaint;
    private final RectF card = new RectF();
    private final GestureDetector gestureDetector;
    private String ampm = "AM";

    FlipClockView(Context ctx) {
        super(ctx);
        // Solid black background.
        setBackgroundColor(Color.BLACK);

        Typeface condensedBold = Typeface.createFromAsset(ctx.getAssets(), "fonts/HiraginoSansGB-W6.ttf");

        // Digit text — grey
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.rgb(160,160,160));
        textPaint.setTypeface(condensedBold);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setLetterSpacing(0.08f);

        // AM/PM — grey
        amPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        amPaint.setColor(Color.rgb(160,160,160));
        amPaint.setTypeface(condensedBold);
        amPaint.setTextAlign(Paint.Align.LEFT);

        // Card background — nearly black
        cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cardPaint.setColor(Color.rgb(13,14,14));

        // Divider line — black
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(10f);

        // Date/quote text — dark grey
        subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subPaint.setColor(Color.rgb(46,46,46));
        subPaint.setTypeface(condensedBold);
        subPaint.setTextAlign(Paint.Align.CENTER);
        subPaint.setLetterSpacing(0.22f);

        // Touches reach the detector only through onTouchEvent; a double-tap leaves this view by
        // starting the launcher activity.
        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent e) {
                openTclLauncher(getContext());
                return true;
            }
        });

        // Filling the cards here means the first onDraw already has digits, before the ticker's
        // first run after attach.
        updateTime();
    }

    // Shared launch helper — used by MainActivity and gesture detector.
    static void openTclLauncher(Context ctx) {
        // The target component is named explicitly, so only that one package and activity can
        // receive it.
        Intent i = new Intent();
        i.setClassName("com.tcl.cyberui", "com.tcl.cyberui.MainActivity");
        // FLAG_ACTIVITY_NEW_TASK is required when ctx is not an Activity, as with the overlay
        // Service context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                 | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // If the component is absent, startActivity throws and the exception is swallowed, so the
        // call then does nothing.
        try { ctx.startActivity(i); } catch (Exception ignored) {}
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true claims the whole touch sequence; otherwise later events after ACTION_DOWN
        // would not arrive and no double-tap could be seen.
        return true;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the tick loop; onDetachedFromWindow removes every pending callback, so a
        // reattached view restarts with a single loop.
        handler.post(ticker);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateTime();
            invalidate();
            // Reposting itself every 250 ms keeps a new second at most about a quarter second late
            // on screen.
            handler.postDelayed(this, 250);
        }
    };

    private void updateTime() {
        Calendar cal = Calendar.getInstance();
        int h24 = cal.get(Calendar.HOUR_OF_DAY);
        String[] digits = {
            String.format("%02d", h24),
            String.format("%02d", cal.get(Calendar.MINUTE)),
            String.format("%02d", cal.get(Calendar.SECOND)),
        };
        // An empty hours text marks the first call, so all three cards are set without any flip
        // animation.
        if (cards[0].text.isEmpty()) {
            for (int i = 0; i < 3; i++) cards[i].text = digits[i];
        } else {
            for (int i = 0; i < 2; i++) {
                FlipCard c = cards[i];
                // A flip starts only when the two-digit text changes; for example 09:59 to 10:00
                // flips both cards, and prev keeps "09" and "59" for the first half.
                if (!c.text.equals(digits[i])) {
                    c.prev = c.text;
                    c.text = digits[i];
                    startFlip(c);
                }
            }
            cards[2].text = digits[2]; // seconds: snap, no flip
        }
    }

    /**
     * Cancels any running animator first so two animators never write card.flip at once; flip is
     * reset to 0 at once so a draw before the first update shows the start state.
     */
    private void startFlip(final FlipCard card) {
        if (card.animating()) card.anim.cancel();
        card.flip = 0f;
        card.anim = ValueAnimator.ofFloat(0f, 1f);
        card.anim.setDuration(460);
        card.anim.setInterpolator(new DecelerateInterpolator());
        card.anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator va) {
                card.flip = (float) va.getAnimatedValue();
                invalidate();
            }
        });
        card.anim.start();
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float W = getWidth(), H = getHeight();
        // Card size limited by both axes, so each card appears square.
        float cardDim = Math.min(W * 0.24f, H * 0.70f);
        float gap = cardDim * 0.14f;
        float hgap = cardDim * 0.12f;
        float unit = cardDim + hgap * 2 + gap;
        // The total width is 3 cards, 2 gaps and 4 hgaps, the same span from xs[0] to the right
        // edge of xs[2]; in the 1920 example it is about 1732.6, so startX is about 93.7.
        float total = cardDim * 3 + gap * 2 + hgap * 4;
        float startX = (W - total) / 2f;
        float cardY = (H - cardDim) / 2f;
        float midY = cardY + cardDim / 2f;
        float[] xs = { startX, startX + unit, startX + unit * 2 };

        textPaint.setTextSize(cardDim * 1.05f);
        textPaint.setTextScaleX(1f);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Ascent is negative, so subtracting the mean of ascent and descent centres the glyph box
        // on midY, the split line between card halves.
        float baseline = midY - (fm.ascent + fm.descent) / 2f;
        float maxTextWidth = cardDim * 0.90f;
        for (int i = 0; i < 3; i++) {
            drawCard(c, cards[i], xs[i], cardY, cardDim, cardDim, midY, baseline, maxTextWidth);
        }
        // Colon dots
        float dotR = cardDim * 0.040f;
        for (int i = 0; i < 2; i++) {
            // Each colon sits halfway between the right edge of card i and the left edge of card
            // i+1, with its two dots one gap above and below the middle.
            float dx = (xs[i] + cardDim + xs[i + 1]) / 2f;
            c.drawCircle(dx, midY - gap, dotR, textPaint);
            c.drawCircle(dx, midY + gap, dotR, textPaint);
        }

        // Date line — positioned in the black gap above the cards
        Calendar cal = Calendar.getInstance();
        String[] dow = { "星期日","星期一","星期二","星期三","星期四","星期五","星期六" };
        String dateText = String.format("%d年%d月%d日 %s",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
            dow[cal.get(Calendar.DAY_OF_WEEK) - 1]);
        subPaint.setTextSize(cardDim * 0.075f);
        // The date baseline sits 55% of the way down the empty band above the cards; with cardY =
        // 309.6 that is about y = 170.3.
        c.drawText(dateText, W / 2f, cardY * 0.55f, subPaint);

        // Quote line — positioned in the black gap below the cards
        String[] quotes = {
            "Less is more",
            "Stay hungry, stay foolish",
            "Simplicity is the ultimate sophistication",
            "Imagination is more important than knowledge",
            "What we think, we become",
            "Done is better than perfect",
            "The best way to predict the future is to invent it",
        };
        int dayIdx = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // The quote changes once a day in a cycle of seven; for example day 10 of the year gives
        // 10 % 7 = 3, "Imagination is more important than knowledge".
        String quote = quotes[dayIdx % quotes.length];
        subPaint.setTextSize(cardDim * 0.065f);
        // Like the date, the quote sits 55% of the way down the empty band below the cards.
        float quoteY = cardY + cardDim + (H - cardY - cardDim) * 0.55f;
        c.drawText(quote, W / 2f, quoteY, subPaint);
    }

    private void drawCard(Canvas c, FlipCard card, float x, float y, float w, float h,
                          float midY, float baseline, float maxTextWidth) {
        float f = card.flip;
        // A settled card, with flip at 1, draws both halves of the current text flat.
        if (f >= 1f) {
            drawHalf(c, card.text, x, y,    midY,    w, midY, baseline, maxTextWidth, 0f);
            drawHalf(c, card.text, x, midY, y + h,   w, midY, baseline, maxTextWidth, 0f);
            return;
        }
        // In the first half of the flip the top half shows the old text folding from 0 to 90
        // degrees, so f = 0.25 gives 45 degrees; the new text appears only once f reaches 0.5.
        if (f < 0.5f) {
            // old top folds down
            drawHalf(c, card.prev, x, y,    midY, w, midY, baseline, maxTextWidth, (f * 2f) * 90f);
            drawHalf(c, card.prev, x, midY, y + h, w, midY, baseline, maxTextWidth, 0f);
        } else {
            // new bottom unfolds
            drawHalf(c, card.text, x, y,    midY, w, midY, baseline, maxTextWidth, 0f);
            // The bottom half unfolds from 90 degrees back to 0 as f goes from 0.5 to 1; for
            // example f = 0.75 gives 45 degrees.
            drawHalf(c, card.text, x, midY, y + h, w, midY, baseline, maxTextWidth, (1f - f) * 2f * 90f);
        }
    }

    private void drawHalf(Canvas c, String text, float x, float top, float bot, float w,
                          float midY, float baseline, float maxTextWidth, float angle) {
        c.save();
        // Clipping to this half lets the full centred glyph be drawn while only its top or bottom
        // part shows.
        c.clipRect(x, top, x + w, bot);
        if (angle > 0.01f) {
            // Draw the full glyph and only compress it vertically around the middle line.
            float cosv = (float) Math.cos(Math.toRadians(angle));
            // The floor of 0.02 keeps the scale from reaching zero at 90 degrees, so the half
            // becomes a thin line instead of a degenerate transform.
            if (cosv < 0.02f) cosv = 0.02f;
            c.translate(0, midY);
            c.scale(1f, cosv);
            c.translate(0, -midY);
        }
        // The scale is reset before measuring because measureText includes the current textScaleX.
        textPaint.setTextScaleX(1f);
        float textWidth = textPaint.measureText(text);
        if (textWidth > 0f) {
            // Wide text is squeezed to fit maxTextWidth; for example a 500 px width against 414.7
            // gives a scale of about 0.83, while narrower text stays at 1. Empty text skips this
            // and so avoids a divide by zero.
            textPaint.setTextScaleX(Math.min(1f, maxTextWidth / textWidth));
        }
        c.drawText(text, x + w / 2f, baseline, textPaint);
        c.restore();
    }
}
