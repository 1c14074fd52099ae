package com.zallelix.goggbridge.util;

/**
 * Table-based trigonometry in degrees: every angle is whole-degree table entries plus linear
 * interpolation between them. Results are approximate.
 */
public final class DistAngle {

    // cosineTable contains the values of the trig function cosine, starting at 0.0
    // and going to 90.0 degrees, in steps of 1.0 degrees:
    // cosineTable[i] contains the cosine of i degrees
    // i ranges from 0 to 90; cosineTable.length = 91
    // degrees expressed in floating point, not radians!
    static final double[] cosineTable = {
            1.0, // 0.0
            0.99984769516, // 1.0
            0.99939082702, // 2.0
            0.99862953475, // 3.0
            0.99756405026, // 4.0
            0.99619469809, // 5.0
            0.99452189537, // 6.0
            0.99254615164, // 7.0
            0.99026806874, // 8.0
            0.9876883406, // 9.0
            0.98480775301, // 10.0
            0.98162718345, // 11.0
            0.97814760073, // 12.0
            0.97437006479, // 13.0
            0.97029572628, // 14.0
            0.96592582629, // 15.0
            0.96126169594, // 16.0
            0.95630475596, // 17.0
            0.9510565163, // 18.0
            0.9455185756, // 19.0
            0.93969262079, // 20.0
            0.9335804265, // 21.0
            0.92718385457, // 22.0
            0.92050485345, // 23.0
            0.91354545764, // 24.0
            0.90630778704, // 25.0
            0.8987940463, // 26.0
            0.89100652419, // 27.0
            0.88294759286, // 28.0
            0.87461970714, // 29.0
            0.86602540378, // 30.0
            0.8571673007, // 31.0
            0.84804809616, // 32.0
            0.83867056795, // 33.0
            0.82903757256, // 34.0
            0.81915204429, // 35.0
            0.80901699437, // 36.0
            0.79863551005, // 37.0
            0.78801075361, // 38.0
            0.77714596146, // 39.0
            0.76604444312, // 40.0
            0.75470958022, // 41.0
            0.74314482548, // 42.0
            0.73135370162, // 43.0
            0.71933980034, // 44.0
            0.70710678119, // 45.0
            0.69465837046, // 46.0
            0.68199836006, // 47.0
            0.66913060636, // 48.0
            0.65605902899, // 49.0
            0.64278760969, // 50.0
            0.62932039105, // 51.0
            0.61566147533, // 52.0
            0.60181502315, // 53.0
            0.58778525229, // 54.0
            0.57357643635, // 55.0
            0.55919290347, // 56.0
            0.54463903502, // 57.0
            0.52991926423, // 58.0
            0.51503807491, // 59.0
            0.5, // 60.0
            0.48480962025, // 61.0
            0.46947156279, // 62.0
            0.45399049974, // 63.0
            0.43837114679, // 64.0
            0.42261826174, // 65.0
            0.40673664308, // 66.0
            0.39073112849, // 67.0
            0.37460659342, // 68.0
            0.35836794955, // 69.0
            0.34202014333, // 70.0
            0.32556815446, // 71.0
            0.30901699437, // 72.0
            0.29237170472, // 73.0
            0.27563735582, // 74.0
            0.2588190451, // 75.0
            0.2419218956, // 76.0
            0.22495105434, // 77.0
            0.20791169082, // 78.0
            0.19080899538, // 79.0
            0.17364817767, // 80.0
            0.15643446504, // 81.0
            0.13917310096, // 82.0
            0.12186934341, // 83.0
            0.10452846327, // 84.0
            0.08715574275, // 85.0
            0.06975647374, // 86.0
            0.05233595624, // 87.0
            0.0348994967, // 88.0
            0.01745240644, // 89.0
            0.0  // 90.0
    };
        
    // haversineTable contains the values of the trig function haversine, starting at 0
    // and going to 180.0 degrees, in steps of 1.0 degrees:
    // haversineTable[i] contains the haversine of i degrees
    // i ranges from 0 to 180; haversineTable.length = 182
    // degrees expressed in floating point, not radians!
    // hav(x) = (1-cos(x))/2
    static final double[] haversineTable = {
            0, // 0.0
            7.615242e-05, // 1.0
            0.00030458649, // 2.0
            0.00068523262, // 3.0
            0.00121797487, // 4.0
            0.00190265095, // 5.0
            0.00273905232, // 6.0
            0.00372692418, // 7.0
            0.00486596563, // 8.0
            0.0061558297, // 9.0
            0.00759612349, // 10.0
            0.00918640828, // 11.0
            0.01092619963, // 12.0
            0.01281496761, // 13.0
            0.01485213686, // 14.0
            0.01703708686, // 15.0
            0.01936915203, // 16.0
            0.02184762202, // 17.0
            0.02447174185, // 18.0
            0.0272407122, // 19.0
            0.03015368961, // 20.0
            0.03320978675, // 21.0
            0.03640807272, // 22.0
            0.03974757327, // 23.0
            0.04322727118, // 24.0
            0.04684610648, // 25.0
            0.05060297685, // 26.0
            0.05449673791, // 27.0
            0.05852620357, // 28.0
            0.06269014643, // 29.0
            0.06698729811, // 30.0
            0.07141634965, // 31.0
            0.07597595192, // 32.0
            0.08066471603, // 33.0
            0.08548121372, // 34.0
            0.09042397786, // 35.0
            0.09549150281, // 36.0
            0.10068224498, // 37.0
            0.1059946232, // 38.0
            0.11142701927, // 39.0
            0.11697777844, // 40.0
            0.12264520989, // 41.0
            0.12842758726, // 42.0
            0.13432314919, // 43.0
            0.14033009983, // 44.0
            0.14644660941, // 45.0
            0.15267081477, // 46.0
            0.15900081997, // 47.0
            0.16543469682, // 48.0
            0.1719704855, // 49.0
            0.17860619516, // 50.0
            0.18533980448, // 51.0
            0.19216926234, // 52.0
            0.19909248842, // 53.0
            0.20610737385, // 54.0
            0.21321178182, // 55.0
            0.22040354826, // 56.0
            0.22768048249, // 57.0
            0.23504036788, // 58.0
            0.24248096254, // 59.0
            0.25, // 60.0
            0.25759518988, // 61.0
            0.26526421861, // 62.0
            0.27300475013, // 63.0
            0.28081442661, // 64.0
            0.28869086913, // 65.0
            0.29663167846, // 66.0
            0.30463443576, // 67.0
            0.31269670329, // 68.0
            0.32081602523, // 69.0
            0.32898992834, // 70.0
            0.33721592277, // 71.0
            0.34549150281, // 72.0
            0.35381414764, // 73.0
            0.36218132209, // 74.0
            0.37059047745, // 75.0
            0.3790390522, // 76.0
            0.38752447283, // 77.0
            0.39604415459, // 78.0
            0.40459550231, // 79.0
            0.41317591117, // 80.0
            0.42178276748, // 81.0
            0.43041344952, // 82.0
            0.4390653283, // 83.0
            0.44773576837, // 84.0
            0.45642212863, // 85.0
            0.46512176313, // 86.0
            0.47383202188, // 87.0
            0.48255025165, // 88.0
            0.49127379678, // 89.0
            0.5, // 90.0
            0.50872620322, // 91.0
            0.51744974835, // 92.0
            0.52616797812, // 93.0
            0.53487823687, // 94.0
            0.54357787137, // 95.0
            0.55226423163, // 96.0
            0.5609346717, // 97.0
            0.56958655048, // 98.0
            0.57821723252, // 99.0
            0.58682408883, // 100.0
            0.59540449769, // 101.0
            0.60395584541, // 102.0
            0.61247552717, // 103.0
            0.6209609478, // 104.0
            0.62940952255, // 105.0
            0.63781867791, // 106.0
            0.64618585236, // 107.0
            0.65450849719, // 108.0
            0.66278407723, // 109.0
            0.67101007166, // 110.0
            0.67918397477, // 111.0
            0.68730329671, // 112.0
            0.69536556424, // 113.0
            0.70336832154, // 114.0
            0.71130913087, // 115.0
            0.71918557339, // 116.0
            0.72699524987, // 117.0
            0.73473578139, // 118.0
            0.74240481012, // 119.0
            0.75, // 120.0
            0.75751903746, // 121.0
            0.76495963212, // 122.0
            0.77231951751, // 123.0
            0.77959645174, // 124.0
            0.78678821818, // 125.0
            0.79389262615, // 126.0
            0.80090751158, // 127.0
            0.80783073766, // 128.0
            0.81466019552, // 129.0
            0.82139380484, // 130.0
            0.8280295145, // 131.0
            0.83456530318, // 132.0
            0.84099918003, // 133.0
            0.84732918523, // 134.0
            0.85355339059, // 135.0
            0.85966990017, // 136.0
            0.86567685081, // 137.0
            0.87157241274, // 138.0
            0.87735479011, // 139.0
            0.88302222156, // 140.0
            0.88857298073, // 141.0
            0.8940053768, // 142.0
            0.89931775502, // 143.0
            0.90450849719, // 144.0
            0.90957602214, // 145.0
            0.91451878628, // 146.0
            0.91933528397, // 147.0
            0.92402404808, // 148.0
            0.92858365035, // 149.0
            0.93301270189, // 150.0
            0.93730985357, // 151.0
            0.94147379643, // 152.0
            0.94550326209, // 153.0
            0.94939702315, // 154.0
            0.95315389352, // 155.0
            0.95677272882, // 156.0
            0.96025242673, // 157.0
            0.96359192728, // 158.0
            0.96679021325, // 159.0
            0.96984631039, // 160.0
            0.9727592878, // 161.0
            0.97552825815, // 162.0
            0.97815237798, // 163.0
            0.98063084797, // 164.0
            0.98296291314, // 165.0
            0.98514786314, // 166.0
            0.98718503239, // 167.0
            0.98907380037, // 168.0
            0.99081359172, // 169.0
            0.99240387651, // 170.0
            0.9938441703, // 171.0
            0.99513403437, // 172.0
            0.99627307582, // 173.0
            0.99726094768, // 174.0
            0.99809734905, // 175.0
            0.99878202513, // 176.0
            0.99931476738, // 177.0
            0.99969541351, // 178.0
            0.99992384758, // 179.0
            1, // 180.0
            0      // 181.0 - avoids possible index-out-of-bounds error in fHaversine()
    };
        
    // fCosine()
    // Returns a floating point estimated value of cosine(x) using table lookup.
    //
    // Parameters:
    //    x: a value in degrees
    // Returns:
    //    a double with an approximate value of cosine(x*(PI/180))
    static double fCosine( double degrees ) {
        // foldedX is the index into cosineTable (0 to 90)
    	// fac is the factor of the interval from point foldedX to point foldedX+1
        //    (contains fractional part of x)
    	// x is assumed to be greater than or equal to 0 (for simplicity)
        if( degrees < 0.0 ) {
        	// Cosine is even, so negating gives the same value and keeps the table index
        	// non-negative.
        	degrees = -degrees;
        }
        // The cast truncates toward zero; with degrees already non-negative this is the floor,
        // e.g. 37.6 gives index 37 and fac 0.6.
        int foldedX = (int)degrees;
        // cosineTable has no entry past 90 degrees to interpolate towards
        if( foldedX >= 90 ) {
            // Beyond 90 degrees the result is fixed at 0 rather than going negative. Callers only
            // pass latitudes and their averages, which never exceed 90.
            return cosineTable[90];
        }
        // Worked example: 60.5 degrees gives 0.5 + (0.48481 - 0.5) * 0.5 = 0.49240.
        double fac = degrees - foldedX;
        return( cosineTable[foldedX] + ( cosineTable[foldedX+1] - cosineTable[foldedX] )*fac );
    }

    // fHaversine()
    // Returns a floating point estimated value of haversine(x) using table lookup.
    //
    // Parameters:
    //    x: a value in degrees
    // Returns:
    //    a double with an approximate value of haversine(x*(PI/180))
    static double fHaversine( double degrees ) {
        // foldedX is the index into haversineTable (0 to 180)
    	// fac is the factor of the interval from point foldedX to point foldedX+1
        //    (contains fractional part of x)
    	// x is assumed to be >= 0 for simplicity
        if( degrees < 0.0 ) {
            // Haversine is even too, so a negative lat/long difference gives the same value.
            degrees = -degrees;
        }
        // Differences of two longitudes in range can reach 360. Haversine is symmetric about 180,
        // so 359.5 is read as 0.5 and 360 as 0.
        if( degrees > 180.0 ) {
            degrees = 360.0 - degrees;
        }
        int foldedX = (int)degrees;
        double fac = degrees - foldedX;
        // At exactly 180 the index is 180 and fac is 0. The extra entry at 181 is read but
        // multiplied by zero, so it has no effect.
        return( haversineTable[foldedX] + ( haversineTable[foldedX+1] - haversineTable[foldedX] )*fac );
    }

    // fArcHaversine()
    // Returns the angle in degrees that a given haversine value represents.
    // Uses a binary search down through haversineTable to find the "index"
    // of x and estimates the value of index + fractional part to return the resulting  double
    //
    // Parameters:
    //    x: a haversine value between 0.0 and 1.0
    // Returns:
    //    a double with the approximate angle in degrees, or 0.0 if x is out of range
    static double fArcHaversine( double x ) {
        // If the caller made a mistake and sent us a value we can't deal with, returns 0.
        if( x < 0.0 || x > 1.0 ) {
            // Out-of-range input gives 0 rather than an error, so a bad value reads as "no
            // distance".
            return 0.0;
        }
        // If we reach this point x is guaranteed to be between 0.0 and 1.0, inclusive.
        double mx = 0.0;
        // Invariant: haversineTable[lowEnd] <= x <= haversineTable[highEnd]. This holds because
        // the table rises steadily from 0 to 1 between indexes 0 and 180.
        int middle;
    	int highEnd = 180;         // Highest discrete value of x we support
        int lowEnd = 0;            // Lowest discrete value of x we support
        
        // Do a binary search on haversineTable until we get down to two consecutive entries.
    	while( (highEnd - lowEnd) > 1 ) {
    	   // middle always lies strictly between lowEnd and highEnd, so index 180 is never probed
    	   // and lowEnd ends at 179 at most.
    	   middle = (highEnd + lowEnd)/2;
    	   double pv = haversineTable[middle];
    	   // Three-way compare: (haversineTable[middle] ? x):
    	   if( pv > x ) {
    	      // We know x must come before the current middle entry
    	      highEnd = middle;
    	   } else {
    	      // On an exact match both ends collapse to middle, ending the loop with lowEnd at the
    	      // match and fac 0.
    	      if( pv < x ) {
    	         // We know x must come after the current middle entry
    	         lowEnd = middle;
    	      } else {
    	         // Found the desired value of x
    			 highEnd = lowEnd = middle;
    	      }
    	   }
    	}

    	// At this point we've skipped or arrived at a match - either means that low end is it.
        // Solve for mx as D*mx + E = x, where:
        //    D = (haversineTable[lowEnd+1] - haversineTable[lowEnd])
        //    E = (haversineTable[lowEnd])
        double pValue = haversineTable[lowEnd];
        // Never zero: consecutive entries from 0 to 180 are strictly increasing, and lowEnd never
        // reaches 180.
        double factor = (haversineTable[lowEnd+1] - pValue);
        // Example: x = 0.25 matches entry 60 exactly, giving 60 + 0 = 60. An input of 1.0 lands at
        // lowEnd 179 with mx 1, giving 180.
        mx = ( (x - pValue) / factor );

        return( lowEnd + mx );
    }
    
	// distangleFunc()
	// Returns the angular distance, in degrees, between geo coordinates <latA,longA> and <latB,longB>
	//
	// Parameters:
	//    latA: latitude in degrees
	//    longA: longitude in degrees
	//    latB: latitude in degrees
	//    longB: longitude in degrees
	// Returns:
	//    angular distance in degrees
	public static float distangleFunc( float latA, float longA, float latB, float longB ) {
		// Result is the central angle in degrees, 0 to 180. Multiplying by the sphere's radius in
		// degrees-to-distance units gives a length.
		float distang;    // declare return value
        
		// A number of combinations of lat and long have non-existant power-series or table entries.
		// Check for those conditions and deal with them.
		if ( latA < -90.0 || latA > 90.0 || latB < -90.0 || latB > 90.0 ||
		     longA < -180.0 || longA > 180.0 || longB < -180.0 || longB > 180.0 ) {
            // Out of allowable lat/long range. Return the maximum possible angular distance
            distang = (float)180.0;
        } else {            
            // Haversine formula
            double hav_phi = fHaversine( (latA - latB) );
            double hav_lamda = fHaversine( (longA - longB) );
            double cos_phi1 = fCosine( latA );
            double cos_phi2 = fCosine( latB );
            // hav(d) = hav(dlat) + cos(lat1) * cos(lat2) * hav(dlong). Because the tables are
            // approximate, the sum can stray slightly above 1, so it is capped at 1.
            double hav_Dsigma = Math.min( hav_phi + cos_phi1 * cos_phi2 * hav_lamda, 1.0 );
            distang = (float)fArcHaversine( hav_Dsigma );
        }
        return( distang );
	}   

	// impreciseDistangleFunc()
	// A less CPU-intensive approximation of the distance: the longitude difference is scaled
	// by the cosine of the average latitude. See distangleFunc() for the precise version.
	// Returns the squared angular distance in degrees squared
	//
	// Parameters:
	//    latA: latitude in degrees
	//    longA: longitude in degrees
	//    latB: latitude in degrees
	//    longB: longitude in degrees
	// Returns:
	//    squared angular distance in degrees squared
	public static float impreciseDistangleFunc( float latA, float longA, float latB, float longB ) {
		// Squared, so callers compare squared values or take the root themselves. Skipping the
		// root is the saving over the precise version.
		float distanceSquared;          // declare return value
        
		// A number of combinations of lat and long have non-existant power-series or table entries.
		// Check for those conditions and deal with them.
		if ( latA < -90.0 || latA > 90.0 || latB < -90.0 || latB > 90.0 ||
		     longA < -180.0 || longA > 180.0 || longB < -180.0 || longB > 180.0 ) {
			// Out of allowable lat/long range. Return the maximum possible squared distance
			distanceSquared = (float)(180.0 * 180.0);
		} else {            
			// Example: latitudes 40 and 42 average 41, so one degree of longitude counts as about
			// 0.755 degrees.
			double cosine_average_lat = fCosine( (latA + latB) / 2.0f );
        	double delta_lat_squared = (latA - latB); delta_lat_squared *= delta_lat_squared;
        	// The raw longitude difference is used with no wrap across 180, so points either side
        	// of 180 come out far apart.
        	double delta_long_squared = cosine_average_lat * (longA - longB); delta_long_squared *= delta_long_squared;
        	distanceSquared = (float)(delta_lat_squared + delta_long_squared);
       }
       return( distanceSquared );
    }
}
