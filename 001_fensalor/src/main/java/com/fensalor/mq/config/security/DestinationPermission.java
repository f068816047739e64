/*
 * Holds one access rule for queues or topics: a like pattern matched against destination names, a
 * set of role names, and a per-method map of allow or deny entries that the allow-all or deny-all
 * flags override. A caller matches a name with isMatch, checks the user's roles with isUserInRole
 * through a RoleMapper, and then asks isMethodAllowed or isMethodDenied. The setters keep the two
 * flags and the map exclusive: setting either flag clears the map, and adding or clearing methods
 * resets both flags. A method can be neither allowed nor denied when the map has entries but not
 * that name.
 */
package com.fensalor.mq.config.security;

import com.fensalor.security.RoleMapper;
import com.fensalor.util.LikeMatcher;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 队列或主题对于某些访问方法的权限约束.
 */
public class DestinationPermission implements Serializable {
    private static final long serialVersionUID = 5454433549746467154L;

    /** 描述. */
    private String description;

    /** like表达式, 指定队列或主题名称, 如"*". */
    private String pattern;

    /** 角色名集合. */
    private Set<String> roles;

    /** 此方法是否允许: true?允许:拒绝. */
    private Map<String, Boolean> methods = new HashMap<String, Boolean>();

    /**
     * 所有的方法是否都允许.
     */
    private boolean allowAll;

    /**
     * 是否拒绝引用此约束名所指定的相关角色名称的所有用户访问.
     * 如果没有向角色名称授予方法访问权限, 
     * 并将 denyAll 设置为 true, 则无论用户是否处于该角色中, 都会拒绝对方法的访问.
     */
    private boolean denyAll;

    /**
     * Roles live in a TreeSet, so duplicate names collapse and getRoles returns them in sorted
     * order.
     */
    public DestinationPermission() {
        roles = new TreeSet<String>();
    }

    /**
     * 返回描述.
     */
    public String getDescription() {
        return description;
    }

    /**
     * 设置描述.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 返回like表达式, 指定队列或主题名称, 如"*".
     */ 
    public String getPattern() {
        return pattern;
    }

    /**
     * 设置like表达式, 指定队列或主题名称, 如"*"
     */ 
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * 指定的名称是否满足like表达式的条件, 
     * @param name 队列或主题名称
     */
    public boolean isMatch(String name) {
        // A new matcher is built on each call, with '*' and '?' as its wildcard characters; the
        // pattern must already be set.
        LikeMatcher lm = new LikeMatcher('*', '?', -1);
        // Backslash is passed as the escape character, so a literal '*' or '?' in a destination
        // name is written with a backslash before it.
        return lm.match(pattern, name, '\\');
    }

    /**
     * 指定的方法是否允许.
     */
    public boolean isMethodAllowed(String methodName) {
        // allow-all wins outright; it is only set through setAllowAll, which also leaves the map
        // empty.
        if (allowAll)
            return true;
        Boolean b = methods.get(methodName);
        // Only an explicit true entry allows: with methods {send=true}, "send" gives true and
        // "receive" gives false.
        return b != null && b.booleanValue();
    }

    /**
     * 指定的方法是否不允许.
     */
    public boolean isMethodDenied(String methodName) {
        // deny-all wins over everything else.
        if (denyAll)
            return true;
        // No flag and no entries is the state of a freshly built instance, so a new permission
        // denies every method.
        if (!allowAll && methods.isEmpty()) // 没有约束方法则全部拒绝
            return true;
        Boolean b = methods.get(methodName);
        // Only an explicit false entry denies: with {send=true}, "receive" is neither allowed nor
        // denied and yields false here too.
        return b != null && !b.booleanValue();
    }

    /**
     * 返回所有约束的方法名.
     */
    public String[] getMethodNames() {
        // Names come back in HashMap key order, not the order they were added.
        String[] a = new String[methods.size()];
        methods.keySet().toArray(a);
        return a;
    }

    /**
     * 设置所有的方法是否都允许.
     */
    public void setAllowAll() {
        // Clearing the map keeps the flag and the entries exclusive.
        allowAll = true;
        denyAll = false;
        methods.clear();
    }

    /**
     * 所有的方法是否都允许.
     */
    public boolean isAllowAll() {
        return allowAll;
    }

    /**
     * 是否拒绝用户访问所指定的方法.
     * 如果没有将方法访问权限授予相关角色, 
     * 并将 denyAll 设置为 true, 则无论用户是否处于该角色中, 都会拒绝该角色对于方法的访问.
     */
    public void setDenyAll() {
        denyAll = true;
        allowAll = false;
        methods.clear();
    }

    /**
     * 是否拒绝用户访问所指定的方法.
     */
    public boolean isDenyAll() {
        return denyAll;
    }

    /**
     * 添加允许或约束的方法.
     */
    public void addMethod(String methodName, boolean allowed) {
        // Adding any entry drops both flags, so from then on the map alone decides; a repeated
        // name replaces its earlier value.
        methods.put(methodName, allowed);
        allowAll = false;
        denyAll = false;
    }

    /**
     * 删除约束的方法.
     */
    public void removeMethod(String methodName) {
        // The flags are untouched, so removing the last entry of a flagless permission makes
        // isMethodDenied return true for every name.
        methods.remove(methodName);
    }

    /**
     * 将所有的方法设为"不允许".
     */
    public void clearMethods() {
        // Returns the instance to its new state, in which every method is denied.
        methods.clear();
        allowAll = false;
        denyAll = false;
    }

    /**
     * 返回所有的角色名称.
     */
    public String[] getRoles() {
        return roles.toArray(new String[roles.size()]);
    }

    /**
     * 添加一个角色名称.
     */
    public void addRole(String role) {
        roles.add(role);
    }

    /**
     * 添加多个角色名称.
     */
    public void addRoles(Collection<String> roleNames) {
        roles.addAll(roleNames);
    }

    /**
     * 删除一个角色名称.
     */
    public void removeRole(String role) {
        roles.remove(role);
    }

    /**
     * 判断是否包含指定的角色名称.
     */
    public boolean containsRole(String role) {
        return roles.contains(role);
    }

    /**
     * 指定的用户主体是否属于其中任一角色.
     */
    public boolean isUserInRole(RoleMapper mapper, Principal user) {
        // One matching role is enough; with no roles the result is false for any user.
        for (String role : roles) {
            if (mapper.isUserInRole(user, role))
                return true;
        }
        return false;
    }
}
