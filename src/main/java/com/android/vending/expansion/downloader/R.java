package com.android.vending.expansion.downloader;

public final class R {
	public static final class anim {
		/** disappear
		 */
		public static final int disappear=0x7f040000;
		/** grow_from_bottom
		 */
		public static final int grow_from_bottom=0x7f040001;
		/** grow_from_bottomleft_to_topright
		 */
		public static final int grow_from_bottomleft_to_topright=0x7f040002;
		/** grow_from_bottomright_to_topleft
		 */
		public static final int grow_from_bottomright_to_topleft=0x7f040003;
		/** grow_from_top
		 */
		public static final int grow_from_top=0x7f040004;
		/** grow_from_topleft_to_bottomright
		 */
		public static final int grow_from_topleft_to_bottomright=0x7f040005;
		/** grow_from_topright_to_bottomleft
		 */
		public static final int grow_from_topright_to_bottomleft=0x7f040006;
		/** pump_bottom
		 */
		public static final int pump_bottom=0x7f040007;
		/** pump_top
		 */
		public static final int pump_top=0x7f040008;
		/** shrink_from_bottom
		 */
		public static final int shrink_from_bottom=0x7f040009;
		/** shrink_from_bottomleft_to_topright
		 */
		public static final int shrink_from_bottomleft_to_topright=0x7f04000a;
		/** shrink_from_bottomright_to_topleft
		 */
		public static final int shrink_from_bottomright_to_topleft=0x7f04000b;
		/** shrink_from_top
		 */
		public static final int shrink_from_top=0x7f04000c;
		/** shrink_from_topleft_to_bottomright
		 */
		public static final int shrink_from_topleft_to_bottomright=0x7f04000d;
		/** shrink_from_topright_to_bottomleft
		 */
		public static final int shrink_from_topright_to_bottomleft=0x7f04000e;
		/** slide_out_left
         */
		public static final int slide_out_left=0x7f040011;
        /** slide_out_right
        */
		public static final int slide_out_right=0x7f040012;
        /** slide_in_left
        */
		public static final int slide_in_left=0x7f04000f;
        /** slide_in_right
         */
		public static final int slide_in_right=0x7f040010;
	}
	public static final class attr {
		/** UseReflection
         */
		public static final int UseReflection=0x7f010000;
        /** Items
        */
		public static final int Items=0x7f010001;
        /** SelectedItem
        */
		public static final int SelectedItem=0x7f010002;
        /** maxTheta
        */
		public static final int maxTheta=0x7f010003;
		/** minQuantity
		*/
		public static final int minQuantity=0x7f010004;
		/** maxQuantity
		*/
		public static final int maxQuantity=0x7f010005;
	}
	public static final class styleable {
		/** Carousel_Items
		 */
		public static final int Carousel_Items=3;
		/** Carousel_SelectedItem
		 */
		public static final int Carousel_SelectedItem=4;
		/** Carousel_UseReflection
		 */
		public static final int Carousel_UseReflection=2;
		/** Carousel_android_animationDuration
		 */
		public static final int Carousel_android_animationDuration=1;
		/** Carousel_android_gravity
		 */
		public static final int Carousel_android_gravity=0;
		/** Carousel_maxQuantity
		 */
		public static final int Carousel_maxQuantity=7;
		/** Carousel_maxTheta
		 */
		public static final int Carousel_maxTheta=5;
		/** Carousel_minQuantity
		 */
		public static final int Carousel_minQuantity=6;
		/** Carousel
		 */
		public static final int[] Carousel={
			0x010100af, 0x01010112, 0x7f010000, 0x7f010001,
			0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005
		};
	}
	public static final class drawable {
		/** arrow_down
		 */
        public static final int arrow_down=0x7f020000;
        /** arrow_up
		 */
        public static final int arrow_up=0x7f020001;
        /** audioplayer_progress
		 */
        public static final int audioplayer_progress=0x7f020002;
        /** badge_bg
		 */
        public static final int badge_bg=0x7f020003;
        /** btn_close
		 */
        public static final int btn_close=0x7f020004;
        /** btn_hq_off
		 */
        public static final int btn_hq_off=0x7f020005;
        /** btn_hq_on
		 */
        public static final int btn_hq_on=0x7f020006;
        /** btn_maximize
		 */
        public static final int btn_maximize=0x7f020007;
        /** close
		 */
        public static final int close=0x7f020008;
        /** datebar_left_arrow
		 */
        public static final int datebar_left_arrow=0x7f020009;
        /** datebar_right_arrow
		 */
        public static final int datebar_right_arrow=0x7f02000a;
        /** dropshadow
		 */
        public static final int dropshadow=0x7f02000b;
        /** dropshadow_500x500
		 */
        public static final int dropshadow_500x500=0x7f02000c;
        /** es_defaultmarker
		 */
        public static final int es_defaultmarker=0x7f02000d;
        /** facebook_icon
		 */
        public static final int facebook_icon=0x7f02000e;
        /** foursquare
		*/
        public static final int foursquare=0x7f02000f;
        /** fp_left_arrow
		 */
        public static final int fp_left_arrow=0x7f020010;
        /** fp_right_arrow
		 */
		public static final int fp_right_arrow=0x7f020011;
        /** ic_pulltorefresh_arrow
		 */
		public static final int ic_pulltorefresh_arrow=0x7f020012;
        /** icon
		 */
		public static final int icon=0x7f020013;
		/** left_arrow_focus
		 */
		public static final int left_arrow_focus=0x7f020014;
		/** left_arrow_normal
		 */
		public static final int left_arrow_normal=0x7f020015;
        /** left_arrow_press
		 */
		public static final int left_arrow_press=0x7f020016;
		/** loader_00
		 */
		public static final int loader_00=0x7f020017;
		/** loader_01
		 */
		public static final int loader_01=0x7f020018;
		/** loader_02
		 */
		public static final int loader_02=0x7f020019;
		/** loader_03
		 */
		public static final int loader_03=0x7f02001a;
		/** loader_04
		 */
		public static final int loader_04=0x7f02001b;
		/** loader_05
		 */
		public static final int loader_05=0x7f02001c;
		/**loader_06
		 */
		public static final int loader_06=0x7f02001d;
		/**loader_07
		 */
		public static final int loader_07=0x7f02001e;
		/**loader_bitmap_00
		 */
		public static final int loader_bitmap_00=0x7f02001f;
		/**loader_bitmap_01
		 */
		public static final int loader_bitmap_01=0x7f020020;
		/** loader_bitmap_02
		 */
		public static final int loader_bitmap_02=0x7f020021;
        /** loader_bitmap_03
		 */
        public static final int loader_bitmap_03=0x7f020022;
        /** loader_bitmap_04
		 */
        public static final int loader_bitmap_04=0x7f020023;
        /** loader_bitmap_05
		 */
        public static final int loader_bitmap_05=0x7f020024;
		/** loader_bitmap_06
		 */
        public static final int loader_bitmap_06=0x7f020025;
        /** loader_bitmap_07
		 */
        public static final int loader_bitmap_07=0x7f020026;
		/** loadingimage
		 */
		public static final int loadingimage=0x7f020027;
		/** menu_dropdown_panel_holo_dark
		 */
		public static final int menu_dropdown_panel_holo_dark=0x7f020028;
		/** mf_2285_64249
		 */
		public static final int mf_2285_64249=0x7f020029;
		/** mf_2285_64250
		 */
		public static final int mf_2285_64250=0x7f02002a;
		/** mf_2285_64251
		 */
		public static final int mf_2285_64251=0x7f02002b;
		/** mf_2285_64252
		 */
		public static final int mf_2285_64252=0x7f02002c;
		/** mf_2285_64253
		 */
		public static final int mf_2285_64253=0x7f02002d;
		/** mf_2568_65327
		 */
		public static final int mf_2568_65327=0x7f02002e;
		/** mf_2568_65329
		 */
		public static final int mf_2568_65329=0x7f02002f;
		/** mf_2568_65331
		 */
		public static final int mf_2568_65331=0x7f020030;
		/** mf_2568_65332
		 */
		public static final int mf_2568_65332=0x7f020031;
		/** mf_2568_65333
		 */
		public static final int mf_2568_65333=0x7f020032;
		/** mf_2568_65334
		 */
		public static final int mf_2568_65334=0x7f020033;
		/** mf_2568_65335
		 */
		public static final int mf_2568_65335=0x7f020034;
		/** mf_2568_65336
		 */
		public static final int mf_2568_65336=0x7f020035;
		/** mf_2568_65338
		 */
		public static final int mf_2568_65338=0x7f020036;
		/** mf_2568_65339
		 */
		public static final int mf_2568_65339=0x7f020037;
		/** mf_2568_65340
		 */
		public static final int mf_2568_65340=0x7f020038;
		/** mf_2568_65341
		 */
		public static final int mf_2568_65341=0x7f020039;
		/** mf_2568_65343
		 */
		public static final int mf_2568_65343=0x7f02003a;
		/** mf_2568_65346
		 */
		public static final int mf_2568_65346=0x7f02003b;
		/** mf_2568_65347
		 */
		public static final int mf_2568_65347=0x7f02003c;
		/** mf_2568_65352
		 */
		public static final int mf_2568_65352=0x7f02003d;
		/** mf_2568_65356
		 */
		public static final int mf_2568_65356=0x7f02003e;
		/** mf_2568_65357
		 */
		public static final int mf_2568_65357=0x7f02003f;
		/** mf_2568_65360
		 */
		public static final int mf_2568_65360=0x7f020040;
		/** mf_2568_65365
		 */
		public static final int mf_2568_65365=0x7f020041;
		/** mf_2568_65370
		 */
		public static final int mf_2568_65370=0x7f020042;
		/** mf_2568_65371
		 */
		public static final int mf_2568_65371=0x7f020043;
		/** mf_2568_65372
		 */
		public static final int mf_2568_65372=0x7f020044;
		/** mf_2568_65373
		 */
		public static final int mf_2568_65373=0x7f020045;
		/** mf_2568_65374
		 */
		public static final int mf_2568_65374=0x7f020046;
		/** mf_2568_65378
		 */
		public static final int mf_2568_65378=0x7f020047;
		/** mf_2568_65379
		 */
		public static final int mf_2568_65379=0x7f020048;
		/** mf_2568_65382
		 */
		public static final int mf_2568_65382=0x7f020049;
		/** mf_2568_65384
		 */
		public static final int mf_2568_65384=0x7f02004a;
		/** mf_2568_65386
		 */
		public static final int mf_2568_65386=0x7f02004b;
		/** mf_2568_65387
		 */
		public static final int mf_2568_65387=0x7f02004c;
		/** mf_2568_65388
		 */
		public static final int mf_2568_65388=0x7f02004d;
		/** mf_2568_65389
		 */
		public static final int mf_2568_65389=0x7f02004e;
		/** mf_2568_65390
		 */
		public static final int mf_2568_65390=0x7f02004f;
		/** mf_2568_65399
		 */
		public static final int mf_2568_65399=0x7f020050;
		/** mf_2568_65401
		 */
		public static final int mf_2568_65401=0x7f020051;
		/** mf_2568_65402
		 */
		public static final int mf_2568_65402=0x7f020052;
		/** mf_2568_65403
		 */
		public static final int mf_2568_65403=0x7f020053;
		/** mf_2568_65405
		 */
		public static final int mf_2568_65405=0x7f020054;
		/** mf_2568_65408
		 */
		public static final int mf_2568_65408=0x7f020055;
		/** mf_2568_65410
		 */
		public static final int mf_2568_65410=0x7f020056;
		/** mf_2568_65412
		 */
		public static final int mf_2568_65412=0x7f020057;
		/** mf_2568_65413
		 */
		public static final int mf_2568_65413=0x7f020058;
		/** mf_2568_65414
		 */
		public static final int mf_2568_65414=0x7f020059;
		/** mf_2568_65418
		 */
		public static final int mf_2568_65418=0x7f02005a;
		/** mf_2568_65420
		 */
		public static final int mf_2568_65420=0x7f02005b;
		/** mf_2568_65431
		 */
		public static final int mf_2568_65431=0x7f02005c;
		/** mf_2568_65432
		 */
		public static final int mf_2568_65432=0x7f02005d;
		/** mf_2568_65433
		 */
		public static final int mf_2568_65433=0x7f02005e;
		/** mf_2568_65434
		 */
		public static final int mf_2568_65434=0x7f02005f;
		/** mf_2568_65440
		 */
		public static final int mf_2568_65440=0x7f020060;
		/** mf_2568_65442
		 */
		public static final int mf_2568_65442=0x7f020061;
		/** mf_2568_65443
		 */
		public static final int mf_2568_65443=0x7f020062;
		/** mf_2568_65444
		 */
		public static final int mf_2568_65444=0x7f020063;
		/** mf_2568_65445
		 */
		public static final int mf_2568_65445=0x7f020064;
		/** mf_2568_65446
		 */
		public static final int mf_2568_65446=0x7f020065;
		/** mf_2568_65447
		 */
		public static final int mf_2568_65447=0x7f020066;
		/** mf_2568_65448
		 */
		public static final int mf_2568_65448=0x7f020067;
		/** mf_2568_65449
		 */
		public static final int mf_2568_65449=0x7f020068;
		/** mf_2568_65459
		 */
		public static final int mf_2568_65459=0x7f020069;
		/** mf_2568_65460
		 */
		public static final int mf_2568_65460=0x7f02006a;
		/** mf_2568_65467
		 */
		public static final int mf_2568_65467=0x7f02006b;
		/** mf_2568_65468
		 */
		public static final int mf_2568_65468=0x7f02006c;
		/** mf_2568_65470
		 */
		public static final int mf_2568_65470=0x7f02006d;
		/** mf_2568_65471
		 */
		public static final int mf_2568_65471=0x7f02006e;
		/** mf_2568_65473
		 */
		public static final int mf_2568_65473=0x7f02006f;
		/** mf_2568_65474
		 */
		public static final int mf_2568_65474=0x7f020070;
		/** mf_2568_65477
		 */
		public static final int mf_2568_65477=0x7f020071;
		/** mf_2568_65478
		 */
		public static final int mf_2568_65478=0x7f020072;
		/** mf_2568_65481
		 */
		public static final int mf_2568_65481=0x7f020073;
		/** mf_2568_65483
		 */
		public static final int mf_2568_65483=0x7f020074;
		/** mf_2568_65484
		 */
		public static final int mf_2568_65484=0x7f020075;
		/** mf_2568_65486
		 */
		public static final int mf_2568_65486=0x7f020076;
		/** mf_2568_65489
		 */
		public static final int mf_2568_65489=0x7f020077;
		/** mf_2568_65490
		 */
		public static final int mf_2568_65490=0x7f020078;
		/** mf_2568_65491
		 */
		public static final int mf_2568_65491=0x7f020079;
		/** mf_2568_65501
		 */
		public static final int mf_2568_65501=0x7f02007a;
		/** mf_2568_65502
		 */
		public static final int mf_2568_65502=0x7f02007b;
		/** mf_2568_65503
		 */
		public static final int mf_2568_65503=0x7f02007c;
		/** mf_2568_65504
		 */
		public static final int mf_2568_65504=0x7f02007d;
		/** mf_2568_65505
		 */
		public static final int mf_2568_65505=0x7f02007e;
		/** mf_2568_65506
		 */
		public static final int mf_2568_65506=0x7f02007f;
		/** mf_2568_65508
		 */
		public static final int mf_2568_65508=0x7f020080;
		/** mf_2568_65511
		 */
		public static final int mf_2568_65511=0x7f020081;
		/** mf_2568_65513
		 */
		public static final int mf_2568_65513=0x7f020082;
		/** mf_2568_65514
		 */
		public static final int mf_2568_65514=0x7f020083;
		/** mf_2568_65515
		 */
		public static final int mf_2568_65515=0x7f020084;
		/** mf_2568_65519
		 */
		public static final int mf_2568_65519=0x7f020085;
		/** mf_2568_65520
		 */
		public static final int mf_2568_65520=0x7f020086;
		/** mf_2568_65522
		 */
		public static final int mf_2568_65522=0x7f020087;
		/** mf_2568_65523
		 */
		public static final int mf_2568_65523=0x7f020088;
		/** mf_2568_65524
		 */
		public static final int mf_2568_65524=0x7f020089;
		/** mf_2568_65525
		 */
		public static final int mf_2568_65525=0x7f02008a;
		/** mf_2568_65527
		 */
		public static final int mf_2568_65527=0x7f02008b;
		/** mf_2568_65528
		 */
		public static final int mf_2568_65528=0x7f02008c;
		/** mf_2568_65529
		 */
		public static final int mf_2568_65529=0x7f02008d;
		/** mf_2568_65747
		 */
		public static final int mf_2568_65747=0x7f02008e;
		/** mf_2568_66465
		 */
		public static final int mf_2568_66465=0x7f02008f;
		/** mf_2568_66466
		 */
		public static final int mf_2568_66466=0x7f020090;
		/** mf_2568_66467
		 */
		public static final int mf_2568_66467=0x7f020091;
		/** mf_2568_66468
		 */
		public static final int mf_2568_66468=0x7f020092;
		/** mf_2568_66469
		 */
		public static final int mf_2568_66469=0x7f020093;
		/** mf_2568_66470
		 */
		public static final int mf_2568_66470=0x7f020094;
		/** mf_2568_66471
		 */
		public static final int mf_2568_66471=0x7f020095;
		/** mf_2568_66472
		 */
		public static final int mf_2568_66472=0x7f020096;
        /** mf_2568_69072
		 */
		public static final int mf_2568_69072=0x7f020097;
        /** popup
		 */
		public static final int popup=0x7f020098;
		/** pull_to_refresh_header_background
		 */
		public static final int pull_to_refresh_header_background=0x7f020099;
		/** qello_edit_text
		 */
		public static final int qello_edit_text=0x7f02009a;
		/** qello_edittext_selected
		 */
		public static final int qello_edittext_selected=0x7f02009b;
		/** right_arrow_focus
		 */
		public static final int right_arrow_focus=0x7f02009c;
		/** right_arrow_normal
		 */
		public static final int right_arrow_normal=0x7f02009d;
		/** right_arrow_press
		 */
		public static final int right_arrow_press=0x7f02009e;
        /** rounded_corner_rectangle
		 */
		public static final int rounded_corner_rectangle=0x7f02009f;
        /** rounded_corner_rectangle_carousel
		 */
		public static final int rounded_corner_rectangle_carousel=0x7f0200a0;
		/** shadow
		 */
		public static final int shadow=0x7f0200a1;
		/** splash
		 */
		public static final int splash=0x7f0200a2;
		/** tab_design
		 */
		public static final int tab_design=0x7f0200a3;
		/** tab_nonselected
		 */
		public static final int tab_nonselected=0x7f0200a4;
		/** tab_press
		 */
		public static final int tab_press=0x7f0200a5;
        /** tab_selected_focus
		 */
		public static final int tab_selected_focus=0x7f0200a6;
        /** video_toggle_fullscreen
		 */
		public static final int video_toggle_fullscreen=0x7f0200a7;
		/** video_toggle_hq
		 */
		public static final int video_toggle_hq=0x7f0200a8;
	}
	public static final class id {

		/** ButtonCamera
		 */
		public static final int ButtonCamera=0x7f09006e;
		/** ButtonCancel
		 */
		public static final int ButtonCancel=0x7f090070;
		/** ButtonPhotoGallery
		 */
		public static final int ButtonPhotoGallery=0x7f09006f;
		/** EditText01
		 */
		public static final int EditText01=0x7f090039;
		/** EditText02
		 */
		public static final int EditText02=0x7f09003b;
		/** TextView01
		 */
		public static final int TextView01=0x7f090038;
		/** TextView02
		 */
		public static final int TextView02=0x7f09003a;
		/** adview_admarvel
		 */
		public static final int adview_admarvel=0x7f090005;
		/** adview_rhythm
		 */
		public static final int adview_rhythm=0x7f09006d;
		/** adview_rhythm_splash
		 */
		public static final int adview_rhythm_splash=0x7f090075;
		/** arrow_down
		 */
		public static final int arrow_down=0x7f090052;
		/** arrow_up
		 */
		public static final int arrow_up=0x7f090051;
		/** b142196
		 */
		public static final int b142196=0x7f09009b;
		/** b142197
		 */
		public static final int b142197=0x7f09009a;
		/** b142198
		 */
		public static final int b142198=0x7f09009d;
		/** b142199
		 */
		public static final int b142199=0x7f09009e;
		/** b142200
		 */
		public static final int b142200=0x7f09009c;
		/** button1
		 */
		public static final int button1=0x7f090002;
		/** button2
		 */
		public static final int button2=0x7f090003;
		/** button3
		 */
		public static final int button3=0x7f090004;
		/** caption_bottom
		 */
		public static final int caption_bottom=0x7f090007;
		/** caption_bottom_img
		 */
		public static final int caption_bottom_img=0x7f09008a;
		/** caption_top
		 */
		public static final int caption_top=0x7f090006;
		/** carousel_circular
		 */
		public static final int carousel_circular=0x7f09000e;
		/** chatCommentEditText
		 */
		public static final int chatCommentEditText=0x7f090008;
		/** chatDisplayList
		 */
		public static final int chatDisplayList=0x7f090009;
		/** chat_display_row_comment
		 */
		public static final int chat_display_row_comment=0x7f09000c;
		/** chat_display_row_imageview
		 */
		public static final int chat_display_row_imageview=0x7f09000a;
		/** chat_display_row_title
		 */
		public static final int chat_display_row_title=0x7f09000b;
		/** disclosure_indicator_img
		 */
		public static final int disclosure_indicator_img=0x7f090013;
		/** disclosure_indicator_txt
		 */
		public static final int disclosure_indicator_txt=0x7f090014;
		/** downloaderDashboard
		 */
		public static final int downloaderDashboard=0x7f090017;
		/** ffwd
		 */
		public static final int ffwd=0x7f09002f;
		/** foursquare_cancel
		 */
		public static final int foursquare_cancel=0x7f090020;
		/** foursquare_edittext
		 */
		public static final int foursquare_edittext=0x7f09001e;
		/** foursquare_post
		 */
		public static final int foursquare_post=0x7f09001f;
		/** foursquare_title
		 */
		public static final int foursquare_title=0x7f09001d;
		/** googleadview
		 */
		public static final int googleadview=0x7f090021;
		/** img
		 */
		public static final int img=0x7f090012;
		/** img_overlay
		 */
		public static final int img_overlay=0x7f090027;
		/** image_gallery_empty_view
		 */
		public static final int image_gallery_empty_view=0x7f090026;
		/** image_gallery_textview_bottom
		 */
		public static final int image_gallery_textview_bottom=0x7f090023;
		/** image_gallery_textview_top
		 */
		public static final int image_gallery_textview_top=0x7f090022;
		/** image_gallery_view
		 */
		public static final int image_gallery_view=0x7f090024;
		/** imageview
		 */
		public static final int imageview=0x7f090010;
		/** image_set1
		 */
		public static final int image_set1=0x7f090041;
		/** image_set2
		 */
		public static final int image_set2=0x7f090047;
		/** imageview1
		 */
		public static final int imageview1=0x7f090042;
		/** imageview1b
		 */
		public static final int imageview1b=0x7f090048;
		/** imageview2
		 */
		public static final int imageview2=0x7f090043;
		/** imageview2b
		 */
		public static final int imageview2b=0x7f090049;
		/** imageview3
		 */
		public static final int imageview3=0x7f090044;
		/** imageview3b
		 */
		public static final int imageview3b=0x7f09004a;
		/** imageview4
		 */
		public static final int imageview4=0x7f090045;
		/** imageview4b
		 */
		public static final int imageview4b=0x7f09004b;
		/** imageview5
		 */
		public static final int imageview5=0x7f090046;
		/** imageview5b
		 */
		public static final int imageview5b=0x7f09004c;
		/** leftimage
		 */
		public static final int leftimage=0x7f09002b;
		/** loading_bottom
		 */
		public static final int loading_bottom=0x7f090077;
		/** loading_center
		 */
		public static final int loading_center=0x7f090076;
		/** loading_img
		 */
		public static final int loading_img=0x7f090029;
		/** loading_layer
		 */
		public static final int loading_layer=0x7f090028;
		/** loading_layout
		 */
		public static final int loading_layout=0x7f09004d;
		/** loading_top
		 */
		public static final int loading_top=0x7f090074;
		/** main
		 */
		public static final int main=0x7f090090;
		/** media_controller
		 */
		public static final int media_controller=0x7f09002a;
		/** mediacontroller_progressbar
		 */
		public static final int mediacontroller_progressbar=0x7f090031;
		/** mediacontroller_seekbar
		 */
		public static final int mediacontroller_seekbar=0x7f090030;
		/** media_time_bar
		 */
		public static final int media_time_bar=0x7f090032;
		/** mediaplayer_es
		 */
		public static final int mediaplayer_es=0x7f090036;
		/** mediaplayer_rhythm
		 */
		public static final int mediaplayer_rhythm=0x7f090037;
		/** pause
		 */
		public static final int pause=0x7f09002d;
		/** play
		 */
		public static final int play=0x7f09002e;
		/** progressAsFraction
		 */
		public static final int progressAsFraction=0x7f090018;
		/** progressAsPercentage
		 */
		public static final int progressAsPercentage=0x7f090019;
		/** progressAverageSpeed
		 */
		public static final int progressAverageSpeed=0x7f09001b;
		/** progressBar
		 */
		public static final int progressBar=0x7f09001a;
		/** progressTimeRemaining
		 */
		public static final int progressTimeRemaining=0x7f09001c;
		/** pull_to_refresh_header
		 */
		public static final int pull_to_refresh_header=0x7f090053;
		/** pull_to_refresh_image
		 */
		public static final int pull_to_refresh_image=0x7f090055;
		/** pull_to_refresh_progress
		 */
		public static final int pull_to_refresh_progress=0x7f090054;
		/** pull_to_refresh_text
		 */
		public static final int pull_to_refresh_text=0x7f090056;
		/** pull_to_refresh_updated_at
		 */
		public static final int pull_to_refresh_updated_at=0x7f090057;
		/** rating_bar
		 */
		public static final int rating_bar=0x7f090058;
		/** rating_filled1
		 */
		public static final int rating_filled1=0x7f090063;
		/** rating_filled10
		 */
		public static final int rating_filled10=0x7f09006c;
		/** rating_filled2
		 */
		public static final int rating_filled2=0x7f090064;
		/** rating_filled3
		 */
		public static final int rating_filled3=0x7f090065;
		/** rating_filled4
		 */
		public static final int rating_filled4=0x7f090066;
		/** rating_filled5
		 */
		public static final int rating_filled5=0x7f090067;
		/** rating_filled6
		 */
		public static final int rating_filled6=0x7f090068;
		/** rating_filled7
		 */
		public static final int rating_filled7=0x7f090069;
		/** rating_filled8
		 */
		public static final int rating_filled8=0x7f09006a;
		/** rating_filled9
		 */
		public static final int rating_filled9=0x7f09006b;
		/** rating_unfilled1
		 */
		public static final int rating_unfilled1=0x7f090059;
		/** rating_unfilled10
		 */
		public static final int rating_unfilled10=0x7f090062;
		/** rating_unfilled2
		 */
		public static final int rating_unfilled2=0x7f09005a;
		/** rating_unfilled3
		 */
		public static final int rating_unfilled3=0x7f09005b;
		/** rating_unfilled4
		 */
		public static final int rating_unfilled4=0x7f09005c;
		/** rating_unfilled5
		 */
		public static final int rating_unfilled5=0x7f09005d;
		/** rating_unfilled6
		 */
		public static final int rating_unfilled6=0x7f09005e;
		/** rating_unfilled7
		 */
		public static final int rating_unfilled7=0x7f09005f;
		/** rating_unfilled8
		 */
		public static final int rating_unfilled8=0x7f090060;
		/** rating_unfilled9
		 */
		public static final int rating_unfilled9=0x7f090061;
		/** rew
		 */
		public static final int rew=0x7f09002c;
		/** rhythm_gallery_view
		 */
		public static final int rhythm_gallery_view=0x7f090025;
		/** rightimage
		 */
		public static final int rightimage=0x7f090035;
		/** scroller
		 */
		public static final int scroller=0x7f090050;
		/** splash_daysleft
		 */
		public static final int splash_daysleft=0x7f090072;
		/** splash_img
		 */
		public static final int splash_img=0x7f090015;
		/** splash_loading_img
		 */
		public static final int splash_loading_img=0x7f09004e;
		/** splash_loading_msg
		 */
		public static final int splash_loading_msg=0x7f09004f;
		/** splash_text_banner
		 */
		public static final int splash_text_banner=0x7f090071;
		/** splash_version
		 */
		public static final int splash_version=0x7f090073;
		/** statusText
		 */
		public static final int statusText=0x7f090016;
        /** status_icon
		 */
		public static final int status_icon=0x7f09003c;
        /** status_progress
		 */
		public static final int status_progress=0x7f09003e;
        /** status_text
		 */
		public static final int status_text=0x7f09003d;
        /** tabbar_left_image
		 */
		public static final int tabbar_left_image=0x7f090081;
        /** tabbar_leftpadder
		 */
		public static final int tabbar_leftpadder=0x7f090084;
        /** tabbar_right_image
		 */
		public static final int tabbar_right_image=0x7f090082;
		/** tabbar_rightpadder
		 */
		public static final int tabbar_rightpadder=0x7f090086;
        /** tabbar_scrollpadder
		 */
		public static final int tabbar_scrollpadder=0x7f090083;
        /** tabbar_scrollview
		 */
		public static final int tabbar_scrollview=0x7f090080;
        /** tabbar_tabhost
		 */
		public static final int tabbar_tabhost=0x7f090085;
        /** text
		 */
		public static final int text=0x7f09000d;
		/** textlist_label
		 */
		public static final int textlist_label=0x7f090088;
		/** textlist_left_imgview
		 */
		public static final int textlist_left_imgview=0x7f090087;
		/** textlist_right_imgview
		 */
		public static final int textlist_right_imgview=0x7f090089;
		/** textview
		 */
		public static final int textview=0x7f090011;
		/** textview_bottom
		 */
		public static final int textview_bottom=0x7f090040;
		/** textview_top
		 */
		public static final int textview_top=0x7f09003f;
		/** thumbnail_img
		 */
		public static final int thumbnail_img=0x7f09008b;
		/** time
		 */
		public static final int time=0x7f090034;
		/** time_current
		 */
		public static final int time_current=0x7f090033;
        /** titleimg
		*/
		public static final int titleimg=0x7f090001;
		/** titletxt
		 */
		public static final int titletxt=0x7f090000;
		/** twitter_cancel
		 */
		public static final int twitter_cancel=0x7f09008f;
		/** twitter_edittext
		 */
		public static final int twitter_edittext=0x7f09008d;
		/** twitter_post
		 */
		public static final int twitter_post=0x7f09008e;
		/** twitter_title
		 */
		public static final int twitter_title=0x7f09008c;
		/** ustream_bufferingLayout
		 */
		public static final int ustream_bufferingLayout=0x7f090092;
		/** ustream_bufferingText
		 */
		public static final int ustream_bufferingText=0x7f090093;
		/** ustream_bufferingValue
		 */
		public static final int ustream_bufferingValue=0x7f090094;
		/** ustream_player_root
		 */
		public static final int ustream_player_root=0x7f090091;
		/** video_toggle_fullscreen
		 */
		public static final int video_toggle_fullscreen=0x7f090096;
		/** video_toggle_hq
		 */
		public static final int video_toggle_hq=0x7f090098;
		/** video_toggle_lq
		 */
		public static final int video_toggle_lq=0x7f090097;
		/** video_x_button
		 */
		public static final int video_x_button=0x7f090095;
        /** widget
		 */
		public static final int widget=0x7f090099;
		/** zoomview
		 */
		public static final int zoomview=0x7f09000f;

			public static final int appIcon;
			public static final int description;
			public static final int paused_text;
			public static final int progress_bar;
			public static final int progress_bar_frame;
			public static final int title;
			public static final int progress_text;
			public static final int time_remaining;

		static {
			appIcon = 2131296376;
			description = 2131296382;
			paused_text = 2131296383;
			progress_bar = 2131296381;
			progress_bar_frame = 2131296380;
			title = 2131296378;
			progress_text = 2131296377;
			time_remaining = 2131296379;
		}
	}
	public static final class layout {
		/** actionbar0
		 */
		public static final int actionbar0=0x7f030000;
		/** actionbar1
		 */
		public static final int actionbar1=0x7f030001;
		/** actionbar2
		 */
		public static final int actionbar2=0x7f030002;
		/** actionbar3
		 */
		public static final int actionbar3=0x7f030003;
		/** actionbar_button
		 */
		public static final int actionbar_button=0x7f030004;
		/** actionbar_title_img
		 */
		public static final int actionbar_title_img=0x7f030005;
		/** actionbar_title_text
		 */
		public static final int actionbar_title_text=0x7f030006;
		/** admarvel_ad_layout
		 */
		public static final int admarvel_ad_layout=0x7f030007;
		/** captions_top_or_bottom
		 */
		public static final int captions_top_or_bottom=0x7f030008;
		/** chat_comment
		 */
		public static final int chat_comment=0x7f030009;
		/** chat_display
		 */
		public static final int chat_display=0x7f03000a;
		/** chat_display_row
		 */
		public static final int chat_display_row=0x7f03000b;
		/** circularcarousel
		 */
		public static final int circularcarousel=0x7f03000c;
		/** composite_image_layout
		 */
		public static final int composite_image_layout=0x7f03000d;
		/** coverflow
		 */
		public static final int coverflow=0x7f03000e;
		/** disclosure_indicator_img
		 */
		public static final int disclosure_indicator_img=0x7f03000f;
		/** disclosure_indicator_text
		 */
		public static final int disclosure_indicator_text=0x7f030010;
		/** downloader
		 */
		public static final int downloader=0x7f030011;
		/** foursquare_checkin
		 */
		public static final int foursquare_checkin=0x7f030012;
		/** google_ad_layout
		 */
		public static final int google_ad_layout=0x7f030013;
		/** image_gallery_adapterview
		 */
		public static final int image_gallery_adapterview=0x7f030014;
		/** image_gallery_layout
		 */
		public static final int image_gallery_layout=0x7f030015;
		/** image_overlay_layout
		 */
		public static final int image_overlay_layout=0x7f030016;
		/** image_overlay_layout_norecycle
		 */
		public static final int image_overlay_layout_norecycle=0x7f030017;
		/** loading_layout
		 */
		public static final int loading_layout=0x7f030018;
		/** media_controller
		 */
		public static final int media_controller=0x7f030019;
		/** mediaplayerlayout
		 */
		public static final int mediaplayerlayout=0x7f03001a;
		/** nbc_chat_comment
		 */
		public static final int nbc_chat_comment=0x7f03001b;
		/** nbc_login
		 */
		public static final int nbc_login=0x7f03001c;
		/** notification_download_progress
		 */
		public static final int notification_download_progress=0x7f03001d;
        /** paged_carousel_cell_layout
		 */
		public static final int paged_carousel_cell_layout=0x7f03001e;
		/** paged_carousel_layout
		 */
		public static final int paged_carousel_layout=0x7f03001f;
        /** pagination_loading
		 */
		public static final int pagination_loading=0x7f030020;
		/** pagination_loading_imagegallery
		 */
		public static final int pagination_loading_imagegallery=0x7f030021;
		/** popup
		 */
		public static final int popup=0x7f030022;
		/** popup_list_item_medium
		 */
		public static final int popup_list_item_medium=0x7f030023;
		/** pull_to_refresh_header
		 */
		public static final int pull_to_refresh_header=0x7f030024;
		/** rating_bar_layout
		 */
		public static final int rating_bar_layout=0x7f030025;
		/** rhythm_ad_layout
		 */
		public static final int rhythm_ad_layout=0x7f030026;
		/** select_photo_dialog
		 */
		public static final int select_photo_dialog=0x7f030027;
		/** splash_screen_layout
		 */
		public static final int splash_screen_layout=0x7f030028;
		/** splash_screen_loading
		 */
		public static final int splash_screen_loading=0x7f030029;
		/** status_bar_ongoing_event_progress_bar
		 */
		public static final int status_bar_ongoing_event_progress_bar;
		/** tabbar_scrollview_layout
		 */
		public static final int tabbar_scrollview_layout=0x7f03002b;
        /** tabbar_scrollview_padder_layout
		 */
		public static final int tabbar_scrollview_padder_layout=0x7f03002c;
		/** tabhost
		 */
		public static final int tabhost=0x7f03002d;
        /** textlist_layout
		 */
		public static final int textlist_layout=0x7f03002e;
        /** thumbnail_image_overlay_layout_norecycle
		 */
		public static final int thumbnail_image_overlay_layout_norecycle=0x7f03002f;
		/** thumbnails_adapterview
		 */
		public static final int thumbnails_adapterview=0x7f030030;
        /** toolbar_image_text
		 */
		public static final int toolbar_image_text=0x7f030031;
        /** twitter_post
		 */
		public static final int twitter_post=0x7f030032;
		/** ustream_player
		 */
		public static final int ustream_player=0x7f030033;
		/** video_controller_layout
		 */
		public static final int video_controller_layout=0x7f030034;
        /** widget1_layout
		 */
		public static final int widget1_layout=0x7f030035;

		static {
			status_bar_ongoing_event_progress_bar = 2130903082;
		}
	}
	public static final class raw {
		/** blackie
		 */
		public static final int blackie=0x7f060000;
        /** datasourcelist
		 */
		public static final int datasourcelist=0x7f060001;
        /** datasourcequery
		 */
		public static final int datasourcequery=0x7f060002;
		/** dslist
		 */
		public static final int dslist=0x7f060003;
		/** dsquery
		 */
		public static final int dsquery=0x7f060004;
		/** dsqueryform
		 */
		public static final int dsqueryform=0x7f060005;
		/** empty
		 */
		public static final int empty=0x7f060006;
		/** favicon
		 */
		public static final int favicon=0x7f060007;
		/** foghorn
		 */
		public static final int foghorn=0x7f060008;
		/** historystack
		 */
		public static final int historystack=0x7f060009;
		/** htmlblockloading
		 */
		public static final int htmlblockloading=0x7f06000a;
		/** imagegallery
		 */
		public static final int imagegallery=0x7f06000b;
        /** index
		 */
		public static final int index=0x7f06000c;
        /** ironworkers
		 */
		public static final int ironworkers=0x7f06000d;
		/** laneworker
		 */
		public static final int laneworker=0x7f06000e;
		/** local_data_6665_eng_az_falling
		 */
		public static final int local_data_6665_eng_az_falling=0x7f06000f;
		/** local_data_6665_eng_bp_diver
		 */
		public static final int local_data_6665_eng_bp_diver=0x7f060010;
		/** local_data_6665_eng_hmac_riveter
		 */
		public static final int local_data_6665_eng_hmac_riveter=0x7f060011;
		/** local_data_6665_eng_ma_scaffold
		 */
		public static final int local_data_6665_eng_ma_scaffold=0x7f060012;
		/** local_data_6665_eng_pw_getting_dressed
		 */
		public static final int local_data_6665_eng_pw_getting_dressed=0x7f060013;
		/** options
		 */
		public static final int options=0x7f060014;
        /** painters
		 */
		public static final int painters=0x7f060015;
		/** ranger
		 */
		public static final int ranger=0x7f060016;
		/** splash_w_music
		 */
		public static final int splash_w_music=0x7f060017;
		/** templateexpander
		 */
		public static final int templateexpander=0x7f060018;
		/** top
		 */
		public static final int top=0x7f060019;
		/** variables
		 */
		public static final int variables=0x7f06001a;
		/** zoomableimage
		 */
		public static final int zoomableimage=0x7f06001b;
	}
	public static final class string {
		/** adhoc_license_expired
		 */
		public static final int adhoc_license_expired=0x7f070018;
		/** alert_dialog_cancel
		 */
		public static final int alert_dialog_cancel=0x7f07001d;
		/** alert_dialog_ok
		 */
		public static final int alert_dialog_ok=0x7f07001c;
		/** alert_message_delete_from_list
		 */
		public static final int alert_message_delete_from_list=0x7f07001b;
        /** alert_message_favorite
		 */
		public static final int alert_message_favorite=0x7f07001a;
        /** alert_title_delete
		 */
		public static final int alert_title_delete=0x7f070019;
		/** app_file
		 */
		public static final int app_file=0x7f070024;
		/** app_name
		 */
		public static final int app_name=0x7f070017;
		/** app_xml_version
		 */
		public static final int app_xml_version=0x7f070025;
		/** billing_not_supported_message
		 */
		public static final int billing_not_supported_message=0x7f070023;
		/** billing_not_supported_title
		 */
		public static final int billing_not_supported_title=0x7f070022;
		/** billing_process_message
		 */
		public static final int billing_process_message=0x7f070021;
		/** billing_process_title
		 */
		public static final int billing_process_title=0x7f070020;
		/** downloadAlertMsg
		 */
		public static final int downloadAlertMsg=0x7f07004e;
		/** downloadCompletedAlertButton
		 */
		public static final int downloadCompletedAlertButton=0x7f07004c;
		/** downloadCompletedAlertMsg
		 */
		public static final int downloadCompletedAlertMsg=0x7f07004d;
        /** downloadText
		 */
		public static final int downloadText=0x7f07004b;
		/** expansionExternalNoSpace
		 */
		public static final int expansionExternalNoSpace=0x7f070054;
		/** expansionExternalStorageRequired
		 */
		public static final int expansionExternalStorageRequired=0x7f070053;
		/** help_url
		 */
		public static final int help_url=0x7f07001f;
        /** kilobytes_per_second
		 */
		public static final int kilobytes_per_second=0x7f070014;
        /** learn_more
		 */
		public static final int learn_more=0x7f07001e;
		/** media_error_msg
		 */
		public static final int media_error_msg=0x7f070038;
		/** media_error_title
		 */
		public static final int media_error_title=0x7f070037;
		/** new_suffix
		 */
		public static final int new_suffix=0x7f070036;
		/** no_network_failed_message
		 */
		public static final int no_network_failed_message=0x7f070026;
		/** notificationDownloadCompleteMsg
		 */
		public static final int notificationDownloadCompleteMsg=0x7f070051;
		/** notificationDownloadCompleteTitle
		 */
		public static final int notificationDownloadCompleteTitle=0x7f070050;
		/** notificationDownloadFailedTitle
		 */
		public static final int notificationDownloadFailedTitle=0x7f070052;
		/** notificationDownloadingMsg
		 */
		public static final int notificationDownloadingMsg=0x7f07004f;
		/** notification_download_complete
		 */
		public static final int notification_download_complete=0x7f070000;
		/** notification_download_failed
		 */
		public static final int notification_download_failed=0x7f070001;
        /** obb_error
		 */
		public static final int obb_error=0x7f07002e;
        /** old_suffix
		 */
		public static final int old_suffix=0x7f070035;
        /** paginationLoading
		 */
		public static final int paginationLoading=0x7f07003a;
		/** paginationLoadingImageGallery
		 */
		public static final int paginationLoadingImageGallery=0x7f07004a;
        /** paginationTapMsg
		 */
		public static final int paginationTapMsg=0x7f070039;
		/** progress_dialog_msg
		 */
		public static final int progress_dialog_msg=0x7f07002d;
		/** pull_to_refresh_pull_label
		 */
		public static final int pull_to_refresh_pull_label=0x7f070047;
		/** pull_to_refresh_refreshing_label
		 */
		public static final int pull_to_refresh_refreshing_label=0x7f070049;
		/** pull_to_refresh_release_label
		 */
		public static final int pull_to_refresh_release_label=0x7f070048;
		/** purchase_invalid_store
		 */
		public static final int purchase_invalid_store=0x7f070044;
		/** purchase_missing_data
		 */
		public static final int purchase_missing_data=0x7f070045;
		/** purchase_missing_phone_number
		 */
		public static final int purchase_missing_phone_number=0x7f070046;
		/** push_cancel
		 */
		public static final int push_cancel=0x7f07003f;
		/** push_msg
		 */
		public static final int push_msg=0x7f07003d;
		/** push_ok
		 */
		public static final int push_ok=0x7f07003e;
        /** push_title
		 */
		public static final int push_title=0x7f07003c;
        /** rds_error_msg
		 */
		public static final int rds_error_msg=0x7f07002f;
		/** required_download_failed_message
		 */
		public static final int required_download_failed_message=0x7f070028;
		/** required_download_limit_failed_message
		 */
		public static final int required_download_limit_failed_message=0x7f070029;
		/** required_download_out_of_space
		 */
		public static final int required_download_out_of_space=0x7f07002a;
		/** required_update_failed_message
		 */
		public static final int required_update_failed_message=0x7f070027;
		/** selectPhotoSource
		 */
		public static final int selectPhotoSource=0x7f07003b;
		/** settings_active
		 */
		public static final int settings_active=0x7f070041;
		/** settings_inactive
		 */
		public static final int settings_inactive=0x7f070042;
		/** settings_menu_caption
		 */
		public static final int settings_menu_caption=0x7f070043;
        /** settings_unsupported
		 */
		public static final int settings_unsupported=0x7f070040;
        /** sql_update_failed_message
		 */
		public static final int sql_update_failed_message=0x7f07002b;
        /** sql_update_out_of_space
		 */
		public static final int sql_update_out_of_space=0x7f07002c;
        /** state_failed
		 */
		public static final int state_failed=0x7f070013;
		/** text_paused_cellular
		 */
		public static final int text_paused_cellular=0x7f070030;
		/** text_paused_cellular_2
		 */
		public static final int text_paused_cellular_2=0x7f070031;
		/** text_validation_complete
		 */
		public static final int text_validation_complete=0x7f070033;
		/** text_validation_failed
		 */
		public static final int text_validation_failed=0x7f070034;
		/** text_verifying_download
		 */
		public static final int text_verifying_download=0x7f070032;
		/** time_remaining
		 */
		public static final int time_remaining=0x7f070015;

			public static final int state_completed;
			public static final int state_connecting;
			public static final int state_downloading;
			public static final int state_failed_cancelled;
			public static final int state_failed_fetching_url;
			public static final int state_failed_sdcard_full;
			public static final int state_failed_unlicensed;
			public static final int state_fetching_url;
			public static final int state_idle;
			public static final int state_paused_by_request;
			public static final int state_paused_need_cellular_permission;
			public static final int state_paused_network_setup_failure;
			public static final int state_paused_network_unavailable;
			public static final int state_paused_roaming;
			public static final int state_paused_sdcard_unavailable;
			public static final int state_paused_wifi_disabled;
			public static final int state_unknown;
			public static final int time_remaining_notification;

		static {
			state_completed = 2131165191;
			state_connecting = 2131165189;
			state_downloading = 2131165190;
			state_failed_cancelled = 2131165202;
			state_failed_fetching_url = 2131165200;
			state_failed_sdcard_full = 2131165201;
			state_failed_unlicensed = 2131165199;
			state_fetching_url = 2131165188;
			state_idle = 2131165187;
			state_paused_by_request = 2131165194;
			state_paused_need_cellular_permission = 2131165195;
			state_paused_network_setup_failure = 2131165193;
			state_paused_network_unavailable = 2131165192;
			state_paused_roaming = 2131165197;
			state_paused_sdcard_unavailable = 2131165198;
			state_paused_wifi_disabled = 2131165196;
			state_unknown = 2131165186;
			time_remaining_notification = 2131165206;
		}
	}
	public static final class style {
		/** Animations
		 */
		public static final int Animations=0x7f080010;
        /** Animations_PopDownMenu
		 */
		public static final int Animations_PopDownMenu=0x7f080011;
        /** Animations_PopDownMenu_Center
		 */
		public static final int Animations_PopDownMenu_Center=0x7f080012;
        /** Animations_PopDownMenu_Left
		 */
		public static final int Animations_PopDownMenu_Left=0x7f080013;
        /** Animations_PopDownMenu_Reflect
		 */
		public static final int Animations_PopDownMenu_Reflect=0x7f080015;
        /** Animations_PopDownMenu_Right
		 */
		public static final int Animations_PopDownMenu_Right=0x7f080014;
        /** Animations_PopUpMenu
		 */
		public static final int Animations_PopUpMenu=0x7f080016;
        /** Animations_PopUpMenu_Center
		 */
		public static final int Animations_PopUpMenu_Center=0x7f080017;
        /** Animations_PopUpMenu_Left
		 */
		public static final int Animations_PopUpMenu_Left=0x7f080018;
        /** Animations_PopUpMenu_Reflect
		 */
		public static final int Animations_PopUpMenu_Reflect=0x7f08001a;
        /** Animations_PopUpMenu_Right
		 */
		public static final int Animations_PopUpMenu_Right=0x7f080019;
        /** ButtonBackground
		 */
		public static final int ButtonBackground=0x7f080003;
		/** NotificationText
		 */
		public static final int NotificationText=0x7f080000;
		/** NotificationTextShadow
		 */
		public static final int NotificationTextShadow=0x7f080001;
		/** NotificationTitle
		 */
		public static final int NotificationTitle=0x7f080002;
        /** Theme_ActionSheetTextAppearance
		 */
		public static final int Theme_ActionSheetTextAppearance=0x7f080007;
		/** Theme_DefaultTextAppearance
		 */
		public static final int Theme_DefaultTextAppearance=0x7f080004;
		/** Theme_DialogButtons
		 */
		public static final int Theme_DialogButtons=0x7f080005;
		/** Theme_DisclosureIndicator
		 */
		public static final int Theme_DisclosureIndicator=0x7f08000f;
		/** Theme_ListBlockDefault
		 */
		public static final int Theme_ListBlockDefault=0x7f08000e;
		/** Theme_SegmentedControlTextAppearance
		 */
		public static final int Theme_SegmentedControlTextAppearance=0x7f080006;
        /** Theme_SplashTextAppearance
		 */
		public static final int Theme_SplashTextAppearance=0x7f08000b;
		/** Theme_TabbedContainerTextAppearance
		 */
		public static final int Theme_TabbedContainerTextAppearance=0x7f080008;
        /** Theme_TitleBarTitleTextAppearance
		 */
		public static final int Theme_TitleBarTitleTextAppearance=0x7f080009;
        /** Theme_TitleBarSubTitleTextAppearance
		 */
		public static final int Theme_TitleBarSubTitleTextAppearance=0x7f08000a;
        /** Theme_ToDoList_ItemTextAppearance
		 */
		public static final int Theme_ToDoList_ItemTextAppearance=0x7f08000c;
        /** Theme_ToDoList_TagTextAppearance
		 */
		public static final int Theme_ToDoList_TagTextAppearance=0x7f08000d;
	}
	public static final class xml {
		/** settings
		 */
		public static final int settings=0x7f050000;
		/** widget1
		 */
		public static final int widget1=0x7f050001;
	}
}
