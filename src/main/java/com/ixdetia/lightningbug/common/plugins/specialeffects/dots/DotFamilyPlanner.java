/*
 * Splits a dot population into families and hands one out per request. The planner itself is the
 * list of current families, and it starts with the whole population as a single family. Each
 * getNextFamily call draws one random number. Below 0.2 it collapses back to one family. Up to
 * 0.55 it returns an existing family at random. Otherwise it tries to split into one more family
 * than it has now, and picks at random when the split is impossible.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import com.ixdetia.lightningbug.common.FloatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DotFamilyPlanner  extends ArrayList<List<Dot>>{
    private static final long serialVersionUID = -3812752707891829735L;

    private static final float CHANCEOF_RANDOMSELECTION = 0.35f;
    private static final float CHANCEOF_REGRESSION = 0.2f;

    private final List<Dot> mPopulation;

    public List<Dot> getPopulation() { return mPopulation; }

    private final int mMaxFamilies;

    private final Random mR;

    public int getFamilyCount() { return size(); }

    public DotFamilyPlanner(int maxFamilies, List<Dot> population) {
        if (maxFamilies < 1) {
            throw new IllegalArgumentException("maxFamilies must be greater than 0");
        }

        if (population == null) {
            throw new IllegalArgumentException("population cannot be null");
        }

        mR = new Random();
        mMaxFamilies = maxFamilies;
        mPopulation = population;

        add(population);
    }

    public List<Dot> getNextFamily() {
        float testVal = mR.nextFloat();
        if (FloatUtil.isLessThan(testVal, CHANCEOF_REGRESSION)) {
            clear();
            add(mPopulation);
            // The population list object itself becomes the single family.
            return mPopulation;
        }

        if (FloatUtil.isBetweenInc(testVal, CHANCEOF_REGRESSION,
                (CHANCEOF_REGRESSION + CHANCEOF_RANDOMSELECTION))) {
            return get(mR.nextInt(size()));
        }

        int populationSize =  mPopulation.size();
        int familyCount = Math.max(size() + 1, 2);
        // Example: 10 dots and 2 current families give familyCount 3, chromosomes 3 and
        // carryOverCount 1. The families take dots 0-2, 3-5 and 6-8, and dot 9 joins the last
        // family, which is the one returned.
        int chromosomes = populationSize/familyCount;

        // When there are fewer dots than families, or when familyCount would exceed mMaxFamilies
        // below, the current families stay unchanged.
        if (chromosomes < 1) {
            return get(mR.nextInt(size()));
        }

        int carryOverCount = populationSize - (chromosomes * familyCount);

        if ((familyCount <= mMaxFamilies)
                && ((chromosomes * familyCount) <= populationSize)) {


            clear();
            for (int i = 0; i < familyCount; i++) {
                List<Dot> family = new ArrayList<>();
                for (int j = 0; j < chromosomes; j++) {
                    family.add(mPopulation.get((i * chromosomes) + j));
                }
                add(family);
            }
            //carryOver over all remaining members to final family
            get(size() - 1).addAll(
                    mPopulation.subList((populationSize - carryOverCount), populationSize));
            return get(size() - 1);
        }

        return get(mR.nextInt(size()));

    }
}
