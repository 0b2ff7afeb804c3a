/*
 * Random helpers that share one static Random: shuffle permutes an Integer array in place, and
 * rand picks an integer in an inclusive range.
 */
package com.obdavik.tech.utils;

import android.util.Log;

import java.util.Random;

public class CRandomService {
	
	private static Random s_RandGenerator = new Random();

	public void shuffle(Integer[] container) 
	{
		int swap1Index, swap2Index;
		Integer temp;
		
		// Each position i is swapped with a random index from i to the end, so every arrangement
		// can appear; the last position needs no pass of its own.
		for(int i = 0; i < container.length-1; i++)
		{
			swap1Index = i;
			swap2Index = i + s_RandGenerator.nextInt(container.length - i);
			Log.i("CRandomService", "swap thumbs at indexes: " + swap1Index + " and " + swap2Index);
			temp = container[swap1Index];
			container[swap1Index] = container[swap2Index];
			container[swap2Index] = temp;
		}
	}
	
	public int rand(int from, int to)
	{
		// The order of the bounds does not matter: rand(5, 2) gives l=2 and d=4, so results run
		// from 2 to 5 inclusive.
		int l = Math.min(from, to);
		int h = Math.max(from, to);
		int d = h - l + 1;
		int r = Math.abs(s_RandGenerator.nextInt()) % d;
		return r + l;
	}
}
