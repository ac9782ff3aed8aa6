package com.velderel.bugstick;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class attr {
		public static final int force_square=0x7f0400d2;
		public static final int motion_constraint=0x7f040164;
		public static final int radius=0x7f040181;
		public static final int start_on_first_touch=0x7f04019c;
	}
	public static final class id {
		public static final int Horizontal=0x7f090003;
		public static final int None=0x7f090005;
		public static final int Vertical=0x7f090009;
	}
	public static final class string {
        public static final int app_name=0x7f0e0022;
	}
	public static final class styleable {
		public static final int[] Joystick={
			0x7f0400d2, 0x7f040164, 0x7f040181, 0x7f04019c
		};
		public static final int Joystick_force_square=0;
		public static final int Joystick_motion_constraint=1;
		public static final int Joystick_radius=2;
		public static final int Joystick_start_on_first_touch=3;
	};
}
