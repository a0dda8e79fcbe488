/*
 * Converts an integer temperature between Celsius and Fahrenheit. A source unit of 1 is converted
 * to Celsius, any other source is converted to Fahrenheit, and equal units return the input
 * unchanged.
 */
package fenvedex.de.tools;

public class ConvertTempUnit {
	public static int change_unit(int source_unit,
				int target_unit,
				int temp){
		short target_temp;
		target_temp = (short)temp;
		
		if(target_unit != source_unit){
			switch(source_unit){
			case 1:
				/* turn to Celsius */
				target_temp = (short)((temp - 32) / 1.8);
					break;
			default:
				/* turn to Fahrenheit */
				target_temp = (short)(temp * 1.8 + 32);
				break;
			}
		}
		return(target_temp);
	}// end change_unit
}
