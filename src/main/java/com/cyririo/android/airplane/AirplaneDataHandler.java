/*
 * Builds one named airplane area from a list of row locations, turning each location into a part
 * that carries its area, name and start and finish flags.
 */
package com.cyririo.android.airplane;

import com.cyririo.android.missions.model.PlaneRowLocation;
import com.cyririo.android.views.AirplaneArea;
import com.cyririo.android.views.AirplanePart;

import java.util.List;

public class AirplaneDataHandler {


	public static AirplaneArea parseTaskLocations(List<PlaneRowLocation> locations, String name) {

		AirplaneArea parsedArea = new AirplaneArea();
		
		parsedArea.setName(name);
		
		// partCounter rises once per location, so part ids run 0, 1, 2 in list order.
		int partCounter = 0;
		for (int i = 0; i < locations.size(); i++) {

			PlaneRowLocation loc = locations.get(i);

			AirplanePart part = new AirplanePart(loc.getArea());
			part.setId(partCounter++);
			part.setName(loc.getName());
			part.setIsStart(loc.getIsStartLocation());
			part.setIsFinish(loc.getIsEndLocation());

			parsedArea.getParts().add(part);
		}
		
		return parsedArea;
	}
}
