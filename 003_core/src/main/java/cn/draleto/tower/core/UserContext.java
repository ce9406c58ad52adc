/*
 * Carries an admin user's identity, serialised by Jackson with userId as "uid", username as "name"
 * and roleIds as "adminRoleIds". appUserId is exposed through its getter and setter, while the
 * header map is kept out of JSON and filled only through setUserHeader.
 */
package cn.draleto.tower.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Set;

/**
 * 用户上下文
 *
 */
@SuppressWarnings("serial")
public class UserContext {
	/**
	 * Same header name as SessionContext.USER_HEADER.
	 */
	public static final String USER_HEADER = "gw-user";
	
    @JsonProperty("uid")
    public Long userId;
    @JsonProperty("name")
    public String username;
    @JsonProperty("adminRoleIds")
    private Set<Integer> roleIds;
    private Long appUserId;
    
    /**
     * Excluded from serialisation, so headers never reach or come from JSON.
     */
    @JsonIgnore
    public HeaderContainer headers = new HeaderContainer(1);

    public UserContext() {
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Set<Integer> getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(Set<Integer> roleIds) {
        this.roleIds = roleIds;
    }

    
	public Long getAppUserId() {
		return appUserId;
	}

	public void setAppUserId(Long appUserId) {
		this.appUserId = appUserId;
	}

    public void setUserHeader(String headerValue) {
        this.headers.put(USER_HEADER, headerValue);
    }

    @Override
    public String toString() {
        // Only userId and roleIds appear; username, appUserId and headers are left out.
        return "UserContext [userId=" + userId + ", roleIds=" + roleIds + "]";
    }
    
    @SuppressWarnings("hiding")
    class HeaderContainer extends HashMap<String, String> {
        private static final long serialVersionUID = 6858660441125421602L;

        public HeaderContainer(int initialCapacity) {
            super(initialCapacity);
        }

    }
}
