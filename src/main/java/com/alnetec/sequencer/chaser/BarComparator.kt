/*
 * Orders BarChaser positions by bar, then beat, then tick, so sorting gives time order.
 */
package com.alnetec.sequencer.chaser

import java.util.Comparator

class BarComparator : Comparator<BarChaser> {
     /**
      * Returns only 1, -1 or 0 from direct comparisons rather than subtraction, so large values
      * cannot overflow the result.
      */
     override fun compare(c1: BarChaser, c2: BarChaser): Int {
        if (c1.bar > c2.bar)
            return 1
        else if (c1.bar < c2.bar)
            return -1
        else if (c1.beat > c2.beat)
            return 1
        else if (c1.beat < c2.beat)
            return -1
        else if (c1.tick > c2.tick)
            return 1
        else if (c1.tick < c2.tick)
            return -1
        return 0
    }
 }
