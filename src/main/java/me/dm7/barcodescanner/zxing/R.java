package me.dm7.barcodescanner.zxing;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int borderAlpha = 2130903154;
        public static final int borderColor = 2130903155;
        public static final int borderLength = 2130903156;
        public static final int borderWidth = 2130903159;
        public static final int cornerRadius = 2130903379;
        public static final int finderOffset = 2130903544;
        public static final int laserColor = 2130903699;
        public static final int laserEnabled = 2130903700;
        public static final int maskColor = 2130903872;
        public static final int roundedCorner = 2130904117;
        public static final int shouldScaleToFill = 2130904175;
        public static final int squaredFinder = 2130904216;

        private attr() {
        }
    }

    public static final class color {
        public static final int viewfinder_border = 2131035226;
        public static final int viewfinder_laser = 2131035227;
        public static final int viewfinder_mask = 2131035228;

        private color() {
        }
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131361872;
        public static final int viewfinder_border_width = 2131361873;

        private integer() {
        }
    }

    public static final class styleable {
        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;
        public static final int[] BarcodeScannerView = {2130903154, 2130903155, 2130903156, 2130903159, 2130903379, 2130903544, 2130903699, 2130903700, 2130903872, 2130904117, 2130904175, 2130904216};

        private styleable() {
        }
    }
}
