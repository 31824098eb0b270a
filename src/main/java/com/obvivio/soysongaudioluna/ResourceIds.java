package com.obvivio.soysongaudioluna;

final class ResourceIds
{
    static final class Styleable
    {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
