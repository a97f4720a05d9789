package com.here.chat.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListSelectTest {
    /** Asked for the k-th smallest with k the list's size, selectKth puts the largest at index k-1. */
    @Test
    public void theLargestGoesLast() {
        List<Integer> list = new ArrayList<>(Arrays.asList(3, 1, 2));
        ListSelectKtKt.selectKth(list, 3, (a, b) -> a - b);
        assertEquals(3, (int) list.get(2));
    }
}
