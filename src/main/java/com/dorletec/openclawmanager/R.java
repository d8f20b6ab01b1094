package com.dorletec.openclawmanager;

/**
 * Android 构建时自动生成的资源索引类。
 * 该类不应该修改。
 * 它为项目中的资源提供整数 ID 索引。
 */
public final class R {

    /**
     * 私有构造函数，防止实例化。
     */
    private R() {}
     /**
      * 颜色类
      */
    // 资源编译系统会根据名称（如black）为每个资源分配一个整数ID
     public static final class color {

         private color() {}
                                            
         public static int black = 0x7f020002;
                                            

         public static int ic_launcher_background = 0x7f020005;
                                            

         public static int purple_200 = 0x7f020008;
                                            

         public static int purple_500 = 0x7f020009;
                   

         public static int purple_700 = 0x7f02000a;
                   

         public static int teal_200 = 0x7f02000b;
                   

         public static int teal_700 = 0x7f02000c;
                   

         public static int white = 0x7f02000f;
                   
     }

     /**
      * 可绘制资源类。它包含资源的引用
      */
    
     public static final class drawable {

         private drawable() {}
                                            
         public static int ic_launcher_background = 0x7f040007;
                                            

         public static int ic_launcher_foreground = 0x7f040008;
                   
     }

     /**
      * mipmap类，它包含资源文件的引用
      */
     public static final class mipmap {

         private mipmap() {}
                                            
         public static int ic_launcher = 0x7f080000;
                                            

         public static int ic_launcher_foreground = 0x7f080001;
                                            

         public static int ic_launcher_round = 0x7f080002;
                   
     }

     /**
      * 字符串资源
      */
     public static final class string {

         private string() {}
                                            
         public static int app_name = 0x7f090001;
                   
     }

     /**
      * 该类包含所有样式资源的引用。
      */
     public static final class style {

         private style() {}
                                            
         public static int Theme_OpenClawManager = 0x7f0a0008;
                   
     }

     /**
      * 该类包含所有对 xml 文件的引用。
      */
     public static final class xml {

         private xml() {}
                                            
         public static int backup_rules = 0x7f0c0000;
                                            

         public static int data_extraction_rules = 0x7f0c0001;
                   
     }
}
