/*
 * Declares the component hierarchy as abstract classes: singleton, activity-retained, activity,
 * fragment, view-model, view, view-with-fragment and service components. Each class lists the
 * injector interfaces and entry points installed in it, so casting a component object to one of
 * them (as Hilt_MainActivity does with MainActivity_GeneratedInjector) reaches that interface's
 * method. The nested Builder interfaces extend Hilt's builder types, which the component managers
 * use to create child components. Parent components expose the builder entry points for their
 * children: the singleton for activity-retained and service components, and the activity for
 * fragment and view components.
 */
package com.example.ppim;

import com.example.ppim.data.agora.CallForegroundService_GeneratedInjector;
import com.example.ppim.push.CallPushEntryPoint;
import com.example.ppim.push.DeviceTokenEntryPoint;
import com.example.ppim.ui.call.IncomingCallActivity_GeneratedInjector;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Hilt glue, written by hand in the form Hilt's processor gives it (no processor runs in this
 * build): the component types that the kept {@link DaggerIMApplication_HiltComponents_SingletonC}
 * extends, each with the entry points and injectors installed in it, and their builders.
 */
public final class IMApplication_HiltComponents {
  /**
   * Private constructor: the class only groups the nested component types and is never
   * instantiated.
   */
  private IMApplication_HiltComponents() {
  }

  /**
   * Root component. It injects the application, serves the app's own entry points
   * (IMApplicationEntryPoint, CallPushEntryPoint, DeviceTokenEntryPoint) to code that looks them
   * up from it, and hands out the builders for activity-retained and service components.
   */
  public abstract static class SingletonC implements IMApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      IMApplicationEntryPoint,
      CallPushEntryPoint,
      DeviceTokenEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Parent of each activity component: it provides the activity component builder and exposes the
   * retained lifecycle through the lifecycle entry point.
   */
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Injects both MainActivity and IncomingCallActivity. It also supplies the inputs the default
   * view-model factory needs and the builders for fragment and view components.
   */
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      IncomingCallActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Gives fragments the default view-model factory entry point and builds view-with-fragment
   * components.
   */
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * The factories entry point lets HiltViewModelFactory look up view-model providers in this
   * component.
   */
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Component for views attached directly to an activity; it has no injectors or entry points of
   * its own.
   */
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Built from the fragment component through ViewWithFragmentComponentBuilderEntryPoint.
   */
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * CallForegroundService's injector is installed here, so that service's fields come from a
   * service component.
   */
  public abstract static class ServiceC implements CallForegroundService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    interface Builder extends ServiceComponentBuilder {
    }
  }
}
