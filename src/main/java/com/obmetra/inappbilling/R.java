package com.obmetra.inappbilling;

public final class R {
    private R() {}

    public static final class id {
        public static final int billing_supported=0x7f080058;
        public static final int input=0x7f08011a;
        public static final int inputButton=0x7f08011b;
        public static final int inputLayout=0x7f08011c;
        public static final int last_exports_label=0x7f080129;
        public static final int last_exports_label_separator=0x7f08012a;
        public static final int password=0x7f080194;
        public static final int question=0x7f0801aa;
        
        public static final int alternate_button=0x7f080046;
        public static final int buy_button=0x7f08008a;
        
        public static final int item_choices=0x7f080127;
        public static final int item_name=0x7f080128;
        public static final int log=0x7f080143;
        public static final int top_description=0x7f08022d;
        public static final int owned_items=0x7f08017e;
        
        private id() {}
    }
    
    public static final class layout {
    	public static final int onetimeupgrade=0x7f0a005d;
    	public static final int onetimeupgrade_owned_item_row=0x7f0a005e;
    	public static final int question_dialog=0x7f0a0062;
    	private layout() {}
    }
    
    public static final class string
    {
        public static final int billing_not_supported_message=0x7f0d0065;
        public static final int billing_not_supported_title=0x7f0d0066;
        public static final int cannot_connect_message=0x7f0d006e;
        public static final int cannot_connect_title=0x7f0d006f;
        public static final int inapp_already_upgraded=0x7f0d0140;
        public static final int inapp_buy_now=0x7f0d0141;
        public static final int inapp_items_for_sale=0x7f0d0144;
        public static final int inapp_items_you_own=0x7f0d0145;
        public static final int inapp_learn_more=0x7f0d0146;
        public static final int inapp_recent_transactions=0x7f0d0147;
        public static final int inapp_select_item=0x7f0d0148;
        public static final int inapp_upgrade_title=0x7f0d0149;
    	
        private string() {}
    }
    
}
