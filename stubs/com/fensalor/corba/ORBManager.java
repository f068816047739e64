// Stand-in for the host application server's class com.fensalor.corba.ORBManager:
// the server's ORB, reduced to what the server keeps in it: its initial references. The ORB of
// this server answers "SecurityController" with the server's security controller. This stand-in
// speaks no IIOP, so the ORB of another server knows no initial references (InvalidName); the
// one at this server's own Muxer port on a loopback or its bound address is this server's ORB.
package com.fensalor.corba;

import com.fensalor.net.Muxer;
import com.fensalor.security.Security;

import java.applet.Applet;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.OutputStream;

/**
 * Builds the server ORB lazily under the class lock and hands back that one instance on each later
 * call, including a host-and-port lookup that names this server.
 */
public final class ORBManager {
    private static ORB serverORB;

    private ORBManager() {
    }

    public static synchronized ORB getORB() {
        if (serverORB == null)
            serverORB = new LocalORB(Collections.singletonMap("SecurityController", Security.getSecurityController()));
        return serverORB;
    }

    public static ORB getORB(String host, int port) throws UnknownHostException {
        InetAddress address = InetAddress.getByName(host);
        Muxer muxer = Muxer.getMuxer();
        if (muxer != null && muxer.getPort() == port
                && (address.isLoopbackAddress() || address.equals(muxer.getBindAddress())))
            return getORB();
        return new LocalORB(Collections.emptyMap());
    }

    /** An ORB that holds initial references and does nothing else. */
    private static final class LocalORB extends ORB {
        private final Map<String, org.omg.CORBA.Object> references;

        LocalORB(Map<String, org.omg.CORBA.Object> references) {
            this.references = references;
        }

        public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
            org.omg.CORBA.Object ref = references.get(name);
            if (ref == null)
                throw new InvalidName(name);
            return ref;
        }

        public String[] list_initial_services() {
            return references.keySet().toArray(new String[0]);
        }

        /**
         * Arguments and properties passed at ORB initialisation are ignored here, whereas a CORBA
         * ORB reads its settings from them.
         */
        protected void set_parameters(String[] args, Properties props) {
        }

        @SuppressWarnings("removal")
        protected void set_parameters(Applet app, Properties props) {
        }

        /**
         * Each operation from here on throws NO_IMPLEMENT, whereas a CORBA ORB stringifies object
         * references, builds requests and creates type codes and Any values.
         */
        public String object_to_string(org.omg.CORBA.Object obj) { throw new NO_IMPLEMENT(); }
        public org.omg.CORBA.Object string_to_object(String str) { throw new NO_IMPLEMENT(); }
        public NVList create_list(int count) { throw new NO_IMPLEMENT(); }
        public NamedValue create_named_value(String s, Any any, int flags) { throw new NO_IMPLEMENT(); }
        public ExceptionList create_exception_list() { throw new NO_IMPLEMENT(); }
        public ContextList create_context_list() { throw new NO_IMPLEMENT(); }
        public Context get_default_context() { throw new NO_IMPLEMENT(); }
        public Environment create_environment() { throw new NO_IMPLEMENT(); }
        public OutputStream create_output_stream() { throw new NO_IMPLEMENT(); }
        public void send_multiple_requests_oneway(Request[] req) { throw new NO_IMPLEMENT(); }
        public void send_multiple_requests_deferred(Request[] req) { throw new NO_IMPLEMENT(); }
        public boolean poll_next_response() { throw new NO_IMPLEMENT(); }
        public Request get_next_response() { throw new NO_IMPLEMENT(); }
        public TypeCode get_primitive_tc(TCKind kind) { throw new NO_IMPLEMENT(); }
        public TypeCode create_struct_tc(String id, String name, StructMember[] members) { throw new NO_IMPLEMENT(); }
        public TypeCode create_union_tc(String id, String name, TypeCode d, UnionMember[] members) { throw new NO_IMPLEMENT(); }
        public TypeCode create_enum_tc(String id, String name, String[] members) { throw new NO_IMPLEMENT(); }
        public TypeCode create_alias_tc(String id, String name, TypeCode original) { throw new NO_IMPLEMENT(); }
        public TypeCode create_exception_tc(String id, String name, StructMember[] members) { throw new NO_IMPLEMENT(); }
        public TypeCode create_interface_tc(String id, String name) { throw new NO_IMPLEMENT(); }
        public TypeCode create_string_tc(int bound) { throw new NO_IMPLEMENT(); }
        public TypeCode create_wstring_tc(int bound) { throw new NO_IMPLEMENT(); }
        public TypeCode create_sequence_tc(int bound, TypeCode element) { throw new NO_IMPLEMENT(); }
        public TypeCode create_recursive_sequence_tc(int bound, int offset) { throw new NO_IMPLEMENT(); }
        public TypeCode create_array_tc(int length, TypeCode element) { throw new NO_IMPLEMENT(); }
        public Any create_any() { throw new NO_IMPLEMENT(); }
    }
}
