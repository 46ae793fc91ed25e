package ru.zentano.android.eq;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int timego=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int dispetcher=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int metter=0x7f020002;
        public static final int msg=0x7f020003;
        public static final int order=0x7f020004;
        public static final int order2=0x7f020005;
        public static final int point=0x7f020006;
        public static final int taxi=0x7f020007;
    }
    public static final class id {
        public static final int btnCenter=0x7f070022;
        public static final int btnMsgSend=0x7f07003b;
        public static final int btnSectorCancel=0x7f07000d;
        public static final int btnSectorSelect=0x7f07000b;
        public static final int dtOrderGet=0x7f070019;
        public static final int dtOrderGetValue=0x7f07001a;
        public static final int dtOrderMoveTo=0x7f07001c;
        public static final int dtOrderMoveToValue=0x7f07001d;
        public static final int dtOrderSit=0x7f07001f;
        public static final int dtOrderSitValue=0x7f070020;
        public static final int editText1=0x7f07003a;
        public static final int img=0x7f070042;
        public static final int meLabel=0x7f07003f;
        public static final int messageEdit=0x7f07003e;
        public static final int messagesContainer=0x7f07003d;
        public static final int minListView=0x7f070001;
        public static final int orderAdres=0x7f070016;
        public static final int orderAdresValue=0x7f070017;
        public static final int orderDetailsTextView=0x7f070000;
        public static final int orderDt=0x7f070010;
        public static final int orderDtValue=0x7f070011;
        public static final int orderListView=0x7f070043;
        public static final int orderSector=0x7f070013;
        public static final int orderSectorValue=0x7f070014;
        public static final int sectorListView=0x7f070044;
        public static final int tableRow10=0x7f07001e;
        public static final int tableRow12=0x7f070024;
        public static final int tableRow14=0x7f07002a;
        public static final int tableRow15=0x7f07002d;
        public static final int tableRow16=0x7f070030;
        public static final int tableRow17=0x7f070027;
        public static final int tableRow4=0x7f07000f;
        public static final int tableRow5=0x7f070012;
        public static final int tableRow6=0x7f070015;
        public static final int tableRow7=0x7f070021;
        public static final int tableRow8=0x7f070018;
        public static final int tableRow9=0x7f07001b;
        public static final int tableRowChatMgs=0x7f07003c;
        public static final int tableRowChatSend=0x7f070039;
        public static final int tableRowProstoi=0x7f070033;
        public static final int tableRowSectorCancel=0x7f07000c;
        public static final int tableRowSectorCheck=0x7f070004;
        public static final int tableRowSectorNum=0x7f070007;
        public static final int tableRowSectorSelect=0x7f07000a;
        public static final int tableRowSum=0x7f070036;
        public static final int text1=0x7f070040;
        public static final int text2=0x7f070041;
        public static final int textView3=0x7f070002;
        public static final int tvTab1=0x7f070003;
        public static final int tvTab2=0x7f07000e;
        public static final int tvTab3=0x7f070023;
        public static final int tvTab4=0x7f070038;
        public static final int txtLat=0x7f070025;
        public static final int txtLatValue=0x7f070026;
        public static final int txtMoney=0x7f070031;
        public static final int txtMoneyValue=0x7f070032;
        public static final int txtMySector=0x7f070028;
        public static final int txtMySectorValue=0x7f070029;
        public static final int txtPath=0x7f07002e;
        public static final int txtPathValue=0x7f07002f;
        public static final int txtProstoi=0x7f070034;
        public static final int txtProstoiValue=0x7f070035;
        public static final int txtSectorCheck=0x7f070005;
        public static final int txtSectorCheckValue=0x7f070006;
        public static final int txtSectorNum=0x7f070008;
        public static final int txtSectorNumValue=0x7f070009;
        public static final int txtSpeed=0x7f07002b;
        public static final int txtSpeedValue=0x7f07002c;
        public static final int txtSumValue=0x7f070037;
    }
    public static final class layout {
        public static final int dlg_order=0x7f030000;
        public static final int main=0x7f030001;
        public static final int msglist=0x7f030002;
        public static final int orderlist=0x7f030003;
        public static final int quake_details=0x7f030004;
        public static final int sectorlist=0x7f030005;
    }
    public static final class raw {
        public static final int explosion=0x7f040000;
    }
    public static final class string {
        public static final int app_header=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int http_resource=0x7f050002;
        public static final int order_feed=0x7f050003;
        public static final int state_feed=0x7f050004;
        public static final int check_order=0x7f050005;
        public static final int menu_orders=0x7f050007;
        public static final int menu_orders_all=0x7f050008;
        public static final int menu_orders_ontime=0x7f050009;
        public static final int menu_update=0x7f050006;
        public static final int menu_id=0x7f05000a;
        public static final int menu_up=0x7f05000b;
        public static final int menu_a2=0x7f05000c;
        public static final int menu_drop_order=0x7f05000d;
        public static final int menu_check_sector=0x7f05000e;
    }
}
