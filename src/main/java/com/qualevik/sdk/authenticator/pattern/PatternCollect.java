/*
 * Scales the grid to the shorter side of the view and turns one touch stroke into the list of
 * 0-based points it passes over. When the finger lifts, that list becomes a string of digits 1 to
 * 9 and goes to onPattern. Touches are ignored until startCapture sets a mode. firstEntry holds
 * the first enrolment entry across strokes until the confirming stroke arrives. Every outcome goes
 * through report to the receiver, and the view disables itself after VERIFIED or ENROLLED.
 */
package com.qualevik.sdk.authenticator.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qualevik.sdk.authenticator.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of points that the user joins with one stroke. The pattern is the sequence of points
 * touched, numbered 1 to 9 row by row (for example "1235789"). Enrolment takes the pattern twice
 * and hands it to the passcode manager to store; authentication asks the manager to validate it.
 * Each pattern is reported to the receiver.
 */
public class PatternCollect extends View {

    public enum Mode {ENROLL, AUTHENTICATE}

    public enum Status {
        VERIFIED, NOT_VERIFIED, CANCELLED, FIRST_ENROLLMENT_COMPLETE, ENROLLED,
        INVALID_CONFIRMATION_ENROLLMENT, INVALID_ENROLMENT_MIN_SIZE, INVALID_ENROLMENT_MAX_SIZE,
        INVALID_ENROLMENT_WEAK_PATTERN, ERROR
    }

    public interface PatternCollectResultReceiver {
        void onPatternCollectResult(PatternCollectResult result);
    }

    public static class PatternCollectResult {
        private final Mode mode;
        private final Status status;

        public PatternCollectResult(Mode mode, Status status) {
            this.mode = mode;
            this.status = status;
        }

        public Mode getMode() {
            return mode;
        }

        public Status getStatus() {
            return status;
        }
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds indices 0 to 8 in the order touched, without duplicates. It is cleared when each
     * stroke starts and ends.
     */
    private final List<Integer> points = new ArrayList<>();
    private Mode mode;
    private PatternCollectResultReceiver receiver;
    private PatternParameters parameters = new PatternParameters();
    private IPasscodeManager passcodeManager;
    /**
     * Null means the next enrolment stroke is a first entry. It is reset by startCapture and by a
     * confirmation that doesn't match.
     */
    private String firstEntry;

    public PatternCollect(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.GRAY);
        selectedPaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
        selectedPaint.setStrokeWidth(12f);
    }

    public void setParameters(PatternParameters parameters) {
        this.parameters = parameters;
    }

    public void startCapture(Mode mode, PatternCollectResultReceiver receiver, PatternParameters parameters, IPasscodeManager passcodeManager) {
        this.mode = mode;
        this.receiver = receiver;
        this.parameters = parameters;
        this.passcodeManager = passcodeManager;
        firstEntry = null;
        points.clear();
        invalidate();
    }

    /**
     * The cell is one third of the shorter side, so the grid is square and sits at the top left.
     * In a 300x450 view the cell is 100 and the centres lie at 50, 150 and 250.
     */
    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    /**
     * The column is point % 3 and the row is point / 3. With a cell of 100, point 5 has its centre
     * at (250, 150).
     */
    private float centreX(int point) {
        return (point % 3 + 0.5f) * cell();
    }

    private float centreY(int point) {
        return (point / 3 + 0.5f) * cell();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dot radius is one eighth of a cell, for example 12.5 for a cell of 100.
        float radius = cell() / 8;
        for (int point = 0; point < 9; point++) {
            canvas.drawCircle(centreX(point), centreY(point), radius, points.contains(point) ? selectedPaint : dotPaint);
        }
        // Lines join each touched point to the next in the order they were touched.
        for (int i = 1; i < points.size(); i++) {
            canvas.drawLine(centreX(points.get(i - 1)), centreY(points.get(i - 1)), centreX(points.get(i)), centreY(points.get(i)), selectedPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed, so the view gets none of its later
        // events.
        if (!isEnabled() || mode == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke drops leftover points, then falls through so the touch-down point
                // itself counts.
                points.clear();
                // fall through
            case MotionEvent.ACTION_MOVE:
                addPointAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                addPointAt(event.getX(), event.getY());
                // A stroke that reached no point reports nothing.
                if (!points.isEmpty()) {
                    onPattern(patternOf(points));
                }
                points.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancelling leaves firstEntry alone, so an enrolment in progress keeps its first
                // entry.
                points.clear();
                report(Status.CANCELLED);
                break;
        }
        invalidate();
        return true;
    }

    private void addPointAt(float x, float y) {
        float size = cell();
        int column = (int) (x / size);
        int row = (int) (y / size);
        // Touches outside the 3x3 square are ignored, as are all touches while the view has no
        // size.
        if (size <= 0 || column < 0 || column > 2 || row < 0 || row > 2) {
            return;
        }
        // The index runs row by row. With a cell of 100, a touch at (260, 140) gives column 2, row
        // 1 and point 5. It lies 14 from the centre (250, 150), inside the 33.3 limit, so it is
        // added.
        int point = row * 3 + column;
        // Only the inner part of a cell selects its point, so a stroke can pass between points.
        if (Math.hypot(x - centreX(point), y - centreY(point)) < size / 3 && !points.contains(point)) {
            points.add(point);
        }
    }

    /**
     * Adding 1 to each index gives digits 1 to 9. Since points holds no duplicates, the string has
     * one character per point and at most 9.
     */
    private static String patternOf(List<Integer> points) {
        StringBuilder pattern = new StringBuilder();
        for (int point : points) {
            pattern.append(point + 1);
        }
        return pattern.toString();
    }

    private void onPattern(String pattern) {
        if (mode == Mode.AUTHENTICATE) {
            // Authentication passes every stroke to the manager, without the length or
            // weak-pattern rules. After NOT_VERIFIED the view stays enabled for another try.
            report(passcodeManager.validate(pattern) ? Status.VERIFIED : Status.NOT_VERIFIED);
        } else if (firstEntry == null) {
            // Checks run in order: minimum, maximum, then the weak list. Only an entry that passes
            // all three is kept. With the defaults of 4 to 9, "123" reports
            // INVALID_ENROLMENT_MIN_SIZE.
            if (pattern.length() < parameters.getMinNumberOfTouchPoints()) {
                report(Status.INVALID_ENROLMENT_MIN_SIZE);
            } else if (pattern.length() > parameters.getMaxNumberOfTouchPoints()) {
                report(Status.INVALID_ENROLMENT_MAX_SIZE);
            } else if (Strings.isTokenInList(parameters.getWeakPatterns(), pattern)) {
                report(Status.INVALID_ENROLMENT_WEAK_PATTERN);
            } else {
                firstEntry = pattern;
                report(Status.FIRST_ENROLLMENT_COMPLETE);
            }
        } else if (!firstEntry.equals(pattern)) {
            // A mismatch drops the first entry, so enrolment starts over with a new first entry.
            firstEntry = null;
            report(Status.INVALID_CONFIRMATION_ENROLLMENT);
        } else {
            try {
                passcodeManager.store(pattern);
                setEnabled(false);
                report(Status.ENROLLED);
            } catch (RuntimeException e) {
                report(Status.ERROR);
            }
        }
    }

    /**
     * Only VERIFIED disables the view here; ENROLLED is disabled in onPattern before it reports.
     * With no receiver, outcomes are dropped.
     */
    private void report(Status status) {
        if (status == Status.VERIFIED) {
            setEnabled(false);
        }
        if (receiver != null) {
            receiver.onPatternCollectResult(new PatternCollectResult(mode, status));
        }
    }
}
