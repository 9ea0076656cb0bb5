/*
 * Estimates a velocity from a ring of the last 20 timed samples, and separately measures one line
 * of a grid. addSample advances index and overwrites that slot. calculateVelocity walks back from
 * the newest slot, collecting positions and negated ages into scratch arrays. It then derives a
 * slope with the impulse or least-squares strategy picked by Hashing.caseIndex(1), scales it to
 * per second and clamps it. Grid use goes through the five-argument constructor, after which
 * measureRow takes a line from the provider and sizes each item with computeConstraints while
 * advancing a start column.
 */
package app.velocity;

import state.UnreachableState;

import layout.Ranges;

import measure.MeasureRun;

import java.util.List;

import check.Preconditions;

import fit.CurveFit;

import util.Hashing;

import report.ErrorReporter;

import grid.ItemProvider;
import grid.ItemSizes;
import grid.ItemSpan;
import grid.MeasuredItem;
import grid.MeasuredLine;
import grid.PlaceableFactory;

public final class VelocityTracker {

    /**
     * Fewest collected samples needed for a velocity; below it the result is 0. In grid use,
     * measureRow compares firstIndex plus the item count against it.
     */
    public final int minSamples;

    /**
     * Slot of the newest sample, starting at 0 so the first addSample fills slot 1; in grid use,
     * the spacing given to items.
     */
    public int index;

    /**
     * Twenty slots, each null until first written.
     */
    public final Object samples;

    /**
     * Scratch positions rewritten newest first on every calculateVelocity call; times matches it
     * index for index.
     */
    public final Object positions;

    public final Object times;

    /**
     * Receives the fitted coefficients, of which index 1 is read as the slope.
     */
    public final Object workspace;

    // Grid line measuring shares this class: the fields then hold the item sizes, the item factory and the line provider.
    public VelocityTracker(ItemSizes sizes, int minSamples, int index, PlaceableFactory factory, ItemProvider provider) {
        this.workspace = sizes;
        this.samples = sizes;
        this.minSamples = minSamples;
        this.index = index;
        this.positions = factory;
        this.times = provider;
    }

    public VelocityTracker() {
        // Chooses the sample minimum to match the strategy calculateVelocity picks from the same
        // call: 2 for impulse, 3 for least squares.
        int strategy = Hashing.caseIndex(1);
        int minimumSamples;
        if (strategy != 0) {
            if (strategy != 1) {
                throw new UnreachableState(0);
            }

            minimumSamples = 2;
        } else {
            minimumSamples = 3;
        }

        minSamples = minimumSamples;
        samples = new DataPointAtTime[20];
        this.positions = new float[20];
        this.times = new float[20];
        this.workspace = new float[3];
    }

    public void addSample(long timeMillis, float dataPoint) {
        // Advances before writing so index always names the newest slot, wrapping 19 to 0.
        index = (index + 1) % 20;
        DataPointAtTime sample = ((DataPointAtTime[]) samples)[index];
        // Each slot is allocated once and then mutated in place on later writes.
        if (sample == null) {
            sample = new DataPointAtTime();
            sample.time = timeMillis;
            sample.dataPoint = dataPoint;
            ((DataPointAtTime[]) samples)[index] = sample;
        } else {
            sample.time = timeMillis;
            sample.dataPoint = dataPoint;
        }
    }

    public float calculateVelocity(float maximumVelocity) {
        final int HorizonMilliseconds = 100;
        // Assume a new movement when the time gap between two samples in a movement is greater than
        // AssumeNewMovementBetweenSamplesMs.
        final int AssumeNewMovementBetweenSamplesMs = 40;
        float velocity = 0.0F;
        // The negated test also rejects NaN, since any comparison with NaN is false.
        if (!(maximumVelocity > 0.0F)) {
            Preconditions.fail("maximumVelocity should be a positive value. You specified=" + maximumVelocity);
            throw null;
        }

        float[] positionValues = (float[]) positions;
        float[] timeValues = (float[]) times;
        int sampleIndex = index;
        DataPointAtTime[] buffer = (DataPointAtTime[]) samples;
        DataPointAtTime newestSample = buffer[sampleIndex];
        // With no sample yet, velocity stays 0.
        if (newestSample != null) {
            int sampleCount = 0;
            DataPointAtTime previousSample = newestSample;

            while (true) {
                DataPointAtTime sample = buffer[sampleIndex];
                if (sample == null) {
                    break;
                }

                // Age grows walking back; newest at 1000 ms and this sample at 960 ms give age 40.
                float age = newestSample.time - sample.time;
                float gap = Math.abs(sample.time - previousSample.time);
                // Stops at a sample more than 100 ms older than the newest, or more than 40 ms
                // before the sample that follows it.
                if (age > HorizonMilliseconds || gap > AssumeNewMovementBetweenSamplesMs) {
                    break;
                }

                positionValues[sampleCount] = sample.dataPoint;
                // Stored as negated age, so the newest sample sits at t=0 and older ones at
                // negative times.
                timeValues[sampleCount] = -age;
                // Steps backward, wrapping from slot 0 to 19.
                if (sampleIndex == 0) {
                    sampleIndex = 20;
                }

                sampleIndex--;
                // At most 20 samples, so a full ring is never walked twice.
                if (++sampleCount >= 20) {
                    break;
                }

                previousSample = sample;
            }

            if (sampleCount >= minSamples) {
                int strategy = Hashing.caseIndex(1);
                float slope;
                if (strategy != 0) {
                    if (strategy != 1) {
                        throw new UnreachableState(0);
                    }

                    // Impulse strategy: accumulates the kinetic energy between consecutive samples.
                    int startIndex = sampleCount - 1;
                    float previousTime = timeValues[startIndex];
                    float work = 0.0F;
                    for (int i = startIndex; i > 0; --i) {
                        int prevIndex = i - 1;
                        float time = timeValues[prevIndex];
                        // Samples with equal times are skipped so the division never has a zero
                        // denominator.
                        if (previousTime != time) {
                            float currentVelocity = (positionValues[i] - positionValues[prevIndex]) / (previousTime - time);
                            // The velocity implied by the energy so far is the sign of work times
                            // sqrt(2·|work|).
                            float delta = currentVelocity - Math.signum(work) * (float) Math.sqrt(Math.abs(work) * 2);
                            work += Math.abs(currentVelocity) * delta;
                            if (i == startIndex) {
                                // Halves the energy of the first segment.
                                work *= 0.5F;
                            }
                        }

                        previousTime = time;
                    }

                    slope = Math.signum(work) * (float) Math.sqrt(Math.abs(work) * 2);
                } else {
                    // Least squares strategy: the slope is the linear coefficient of the fitted polynomial.
                    slope = 0.0F;
                    try {
                        float[] coefficients = (float[]) workspace;
                        // A failed fit throws IllegalArgumentException, leaving slope at 0 so the
                        // method returns 0.
                        CurveFit.fitPolynomial(timeValues, positionValues, sampleCount, coefficients);
                        // At t=0, the newest sample, the linear coefficient equals the
                        // polynomial's derivative.
                        slope = coefficients[1];
                    } catch (IllegalArgumentException ignored) {
                    }
                }

                // Times are in milliseconds, so a slope of 0.5 per ms becomes 500 per second.
                velocity = slope * 1000;
            } else {
                velocity = 0.0F;
            }
        }

        // NaN from either strategy is reported as 0.
        if (velocity == 0.0F || Float.isNaN(velocity)) {
            return 0.0F;
        }

        // Clamps to plus or minus maximumVelocity; 3000 with a maximum of 2000 gives 2000.
        if (velocity > 0.0F) {
            return velocity > maximumVelocity ? maximumVelocity : velocity;
        }

        return velocity < -maximumVelocity ? -maximumVelocity : velocity;
    }

    /**
     * Width spanned by span columns from start: one column's size, or the last column's offset
     * plus size minus the first column's offset. With offsets {0,100,200} and sizes of 100, start
     * 0 and span 3 give 200 + 100 - 0 = 300.
     */
    public long computeConstraints(int start, int span) {
        ItemSizes itemSizes = (ItemSizes)samples;
        int[] sizes = itemSizes.sizes;
        int width;
        if (span == 1) {
            width = sizes[start];
        } else {
            int end = span + start - 1;
            int[] offsets = itemSizes.offsets;
            width = offsets[end] + sizes[end] - offsets[start];
        }

        // Clamps negative widths to 0.
        if (width < 0) {
            width = 0;
        }

        if (width < 0) {
            ErrorReporter.fail("width(" + width + ") must be >= 0");
            throw null;
        }

        // Packs the width as both bounds of the first pair and 0 to Integer.MAX_VALUE as the
        // second.
        return Ranges.packConstraints(width, width, 0, Integer.MAX_VALUE);
    }

    public MeasuredLine measureRow(int lineIndex) {
        // The run supplies the index of its first item and one span per item.
        MeasureRun run = ((ItemProvider) times).lineAt(lineIndex);
        int firstIndex = run.firstIndex;
        List spans = run.spans;
        int count = spans.size();
        int spacing;
        // The last line gets no spacing after it.
        if (count != 0 && firstIndex + count != minSamples) {
            // In grid use, index carries the spacing value.
            spacing = index;
        } else {
            spacing = 0;
        }

        MeasuredItem[] items = new MeasuredItem[count];
        int startColumn = 0;
        int i = 0;

        while(true) {
            if (i >= count) {
                spans = run.spans;
                return new MeasuredLine(lineIndex, items, (ItemSizes) workspace, spans, spacing);
            }

            int span = (int)((ItemSpan)spans.get(i)).value;
            long constraints = computeConstraints(startColumn, span);
            MeasuredItem item = ((PlaceableFactory) positions).createItem(firstIndex + i, constraints, startColumn, span, spacing);
            // Items sit side by side, so spans 1 and 2 start at columns 0 and 1.
            startColumn += span;
            items[i] = item;
            ++i;
        }
    }

}
