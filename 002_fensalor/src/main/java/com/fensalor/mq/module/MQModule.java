/*
 * Describes one module and drives its life: its id and name, the services it depends on, its entry
 * class, its own class loader, the extension points it offers keyed by id, and its extension list.
 * newInstance loads classes through the module loader, installing that loader as the thread
 * context loader for the duration. The entry class instance is kept as the activator and
 * configured from registry extensions under the module's "config" point. start creates the
 * activator if needed and calls startup when it implements MQModuleActivator, and stop calls
 * shutdown on it.
 */
package com.fensalor.mq.module;

import com.fensalor.util.Utils;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Extension provider configure
 *
 */
public class MQModule implements MQModuleMBean{
    
    /** id */
    private String id;
    
    /** name */
    private String name;
    
    /** depend module, it's service. */
    private String[] dependServices = new String[0];
    
    /** entry point */
    private String mainClass;
    
    /** entry instance */
    private Object activator;
    
    /** module own classloader */
    private ClassLoader loader;
    
    /** Extension points provide by this extension provider */
    private Map<String,MQExtensionPoint> extendPoints = Utils.newMap();
    
    /** Extension configure provide by this extension provider */
    private List<MQExtension> _extends = Utils.newList();

    /** 
     *  Create a blank module 
     */
    public MQModule(){
        
    }
    
    /** 
     *  Create a module with specify name/id 
     */
    public MQModule(String id, String name){
        this.id = id;
        this.name = name;
    }
    
    @Override
    public void setDepends(String depends){
        // A null or blank value keeps the previous array, which starts empty; the split does no
        // trimming, so "a, b" gives "a" and " b".
        if(depends == null || depends.trim().length()==0) return ;
        this.dependServices = depends.split(",");
    }
    
    public String[] getDependServices(){
        return dependServices;
    }

    @Override
    public String getDepends() {
        // Renders as a bracketed list, e.g. "[a, b]", or "[]" when there are no depends.
        return Arrays.toString(dependServices);
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    public MQExtensionPoint getExtendPoint(String id){
        return extendPoints.get(id);
    }

    public void setExtendPoints(List<MQExtensionPoint> points) {
        // Entries are added to the existing map, and a later point with the same id replaces an
        // earlier one.
        if(points == null) return ;
        for (MQExtensionPoint point : points) {
            this.extendPoints.put(point.getId(), point);
        }
    }

    public List<MQExtension> getExtends() {
        return _extends;
    }

    public void setExtends(List<MQExtension> _extends) {
        this._extends = _extends;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        // A bare name gets the module id as prefix, e.g. id "mq.log" and "Main" give
        // "mq.log.Main", so the id must be set before this call; a name with a dot is only
        // trimmed.
        if(mainClass != null && mainClass.indexOf('.') == -1){
            this.mainClass = this.id+"."+mainClass.trim();
        }else{
            this.mainClass = mainClass == null ? null : mainClass.trim();
        }
    }

    public ClassLoader getLoader() {
        return loader;
    }

    public void setLoader(ClassLoader loader) {
        this.loader = loader;
    }
    
    public Object newInstance(String className) throws MQModuleException {
        ClassLoader oldLoader = null;
        boolean main = false;
        // A request for the main class returns the stored activator once one exists, so the entry
        // object is created only once.
        if(this.mainClass != null && this.mainClass.equals(className)){
            main = true;
            if(this.activator != null){
                return this.activator;
            }
        }
        // With its own loader, the module loader becomes the context loader while the class loads
        // and constructs, so code run in the constructor or config sees it; the finally block
        // restores the old one.
        ClassLoader loader = this.loader;
        if(loader == null){
            loader = Thread.currentThread().getContextClassLoader();
        }else{
            oldLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(loader);
        }
        try {
            Class<?> clazz = loader.loadClass(className);
            // Needs an accessible no-argument constructor; any failure here is wrapped in
            // MQModuleException.
            Object o = clazz.newInstance();
            if(main){
                // Stored as the activator before config runs, so start and getMainObject reuse
                // this instance.
                activator = o;
                config(o);
            }
            return o;
        } catch (ClassNotFoundException e) {
            throw new MQModuleException("load extension class ["+className+"] fail, from "+loader);
        } catch (Exception e) {
            throw new MQModuleException("init extension class ["+className+"] fail.", e);
        } finally{
            if(oldLoader != null) Thread.currentThread().setContextClassLoader(oldLoader);
        }
    }
    
    
    

    public void start() throws MQModuleException{
        // With no main class, nothing is created and no startup is called.
        if(this.mainClass != null){
            if(this.activator == null){
                this.activator = newInstance(this.mainClass);
            }
        }
        // A main object that does not implement MQModuleActivator is still created and configured
        // but gets no startup call.
        if(activator instanceof MQModuleActivator){
            MQModuleActivator activator = (MQModuleActivator)this.activator;
            activator.startup();
        }
    }
    
    
    public void stop(){
        // Does nothing when start never created an activator.
        if(activator != null && activator instanceof MQModuleActivator){
            MQModuleActivator activator = (MQModuleActivator)this.activator;
            activator.shutdown();
        }
    }

    /**
     * Applies every extension registered under the namespace of this module's "config" point to
     * the object; a module without a "config" point leaves it untouched.
     */
    private void config(Object o) throws MQModuleException {
        MQExtensionPoint point = getExtendPoint("config");
        if(point == null) return ; 
        MQExtension[] exts = MQModuleRegistry.getInstance().getExtensions(point.getNamespace());
        for (MQExtension ext : exts) {
            config(o, ext);
        }
    }
    
    /**
     * Each attribute name maps to a public setter "set" plus the capitalized name, taking the
     * attribute's mapped Java type, e.g. "port" of type "int" calls setPort(int). A "java" value
     * is passed as an instance, a "resource" value as a URL, and anything else is converted from
     * text by a PropertyEditor. An extension with no point is skipped.
     */
    private static void config(Object o, MQExtension extension) throws MQModuleException {
        MQExtensionPoint point = extension.getPoint();
        if(point == null) return ;
        for (String attName : extension.getNames()) {
            MQModuleAttribute a = point.getAttribute(attName);
            String kind = a.getType();
            try {
                Method m = o.getClass().getMethod("set"+a.geTiletName(), a.getJavaType());
                if(MQModuleAttribute.KIND_JAVA.equals(kind)){
                    m.invoke(o, extension.getValueAsClass(attName));
                }else if(MQModuleAttribute.KIND_RESOURCE.equals(kind)){
                    m.invoke(o, extension.getValueAsResource(attName));
                }else{
                    // For type "int", the editor turns "8080" into an Integer that invoke unboxes
                    // for the setter; a type with no registered editor fails.
                    PropertyEditor editor = PropertyEditorManager.findEditor(a.getJavaType());
                    if(editor == null){
                        throw new MQModuleException("Unsupported type exception: "+kind+", please config PropertyEditor");
                    }else{
                        editor.setAsText(extension.getValue(attName));
                        m.invoke(o, editor.getValue());
                    }
                }
            } catch (SecurityException e) {
                // Each reflection failure is rethrown with the object's class, the attribute kind
                // and the attribute name.
                throw new MQModuleException("Unsupported security exception: module = "+o.getClass().getName()+" type = "+kind+" attribute = "+a.getName(),e);
            } catch (NoSuchMethodException e) {
                throw new MQModuleException("Unsupported type exception: module = "+o.getClass().getName()+" type = "+kind+" attribute = "+a.getName(),e);
            } catch (IllegalArgumentException e) {
                throw new MQModuleException("UIllegal argument exception: module = "+o.getClass().getName()+" type = "+kind+" attribute = "+a.getName(),e);
            } catch (IllegalAccessException e) {
                throw new MQModuleException("Illegal access exception: module = "+o.getClass().getName()+" type = "+kind+" attribute = "+a.getName(),e);
            } catch (InvocationTargetException e) {
                throw new MQModuleException("Invocation target exception: module = "+o.getClass().getName()+" type = "+kind+" attribute = "+a.getName(),e);
            }
        }
    }

    public Object getMainObject() throws MQModuleException {
        // Same as newInstance on the main class, so it returns the activator once one has been
        // made.
        return this.newInstance(getMainClass());
    }

    @Override
    public String toString() {
        return name+"("+id+")"+":\n\t extendPoints:\t"+extendPoints+";\n\t_extends:\t"+_extends;
    }
}
