/*
 * Gives the data binding runtime the class it instantiates by fixed name, and routes every binding
 * lookup to the app module's mapper registered in the constructor.
 */
package androidx.databinding;

/**
 * DataBindingUtil creates "new androidx.databinding.DataBinderMapperImpl()" in a static
 * initializer. The Android Gradle plugin generates this class into the app; the
 * databinding-runtime AAR does not contain it. Without the plugin it is written by hand: it
 * lists the app's mapper, which lists its dependencies' mappers.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new me.sysavan.widgetx.DataBinderMapperImpl());
    }
}
