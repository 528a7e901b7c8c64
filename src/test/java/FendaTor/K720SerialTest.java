package FendaTor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class K720SerialTest {

	@Test
	public void errorCodeGivesChineseAndEnglishText() {
		assertEquals("参数错误", K720_Serial.ErrorCode(-200, 0));
		assertEquals("Bad Parameter", K720_Serial.ErrorCode(-200, 1));
		assertEquals("电源错误，过高>13v", K720_Serial.ErrorCode(5, 0));
		assertEquals("Power Error, Vlotage is exceed 13V", K720_Serial.ErrorCode(5, 1));
		assertEquals("Power Error, Vlotage is less than 10V", K720_Serial.ErrorCode(6, 1));
		assertEquals("Main Power is too low or absent", K720_Serial.ErrorCode(7, 1));
		assertEquals("", K720_Serial.ErrorCode(0xA4, 0));
		assertEquals("Undefine Error Code", K720_Serial.ErrorCode(0xA4, 1));
	}
}
